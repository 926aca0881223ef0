/*
 * Handles a timer broadcast in the same order as the alarm receiver. It initializes VariableClass,
 * holds a timed full wake lock, logs the first declared activity, and forwards the incoming intent
 * to CallFromTimerActivity with a true timer extra. The lock is released after the launch is
 * dispatched.
 */
package jp.dranonex.alarmIllya.Receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.util.Log;

import jp.dranonex.alarmIllya.CallFromTimerActivity;
import jp.dranonex.alarmIllya.R;
import jp.dranonex.alarmIllya.etc.VariableClass;

public class TimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        VariableClass.allInitilize(context);
        VariableClass.dbg(context);
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE
                , "MyWakelockTag");
        // The timeout is the power_on_time resource in seconds converted to ms; 20 gives 20000 ms.
        wakeLock.acquire(context.getResources().getInteger(R.integer.power_on_time) * 1000);

        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo pInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

            String className = pInfo.activities[0].name;

            Log.d("TimerReceiver Activity", className);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Retargeting the received intent keeps its existing extras and adds the timer marker next
        // to them.
        intent.setClass(context, CallFromTimerActivity.class);
        intent.putExtra(context.getString(R.string.intent_timer_receiver), true);
        // This launch uses ACTION_MAIN, while the alarm receivers use a custom FROM_ALARM action
        // string.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Any exception from send() is caught and only printed, so the wake lock release below
        // still runs.
        try {
            pendingIntent.send();
        } catch (Exception e) {
            e.printStackTrace();
        }

        wakeLock.release();
    }
}
