/*
 * Handles a broadcast by first initializing the shared VariableClass state, then logging the name
 * of the app's first declared activity, and finally opening CallFromAlarmActivity through a
 * PendingIntent that carries a boolean extra marking the launch as coming from this receiver.
 */
package jp.dranonex.alarmIllya.Receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import jp.dranonex.alarmIllya.CallFromAlarmActivity;
import jp.dranonex.alarmIllya.R;
import jp.dranonex.alarmIllya.etc.VariableClass;

public class ActivityAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        VariableClass.allInitilize(context);
        VariableClass.dbg(context);

        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo pInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

            // Only the first entry of the declared activities array is read, and it is used solely
            // for the debug log below.
            String className = pInfo.activities[0].name;

            Log.d("AlarmReceiver Activity", className);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Intent newIntent = new Intent(context, CallFromAlarmActivity.class);
        // The extra's key comes from a string resource and its value is always true, so the opened
        // activity can tell this launch path apart.
        newIntent.putExtra(context.getString(R.string.intent_alarm_receiver), true);
        newIntent.setAction("android.intent.action.FROM_ALARM");
        // A BroadcastReceiver context has no task of its own, so NEW_TASK is needed for the
        // activity start to be allowed.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If CallFromAlarmActivity is already in the task, CLEAR_TOP removes the activities above
        // it instead of stacking a second copy.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // With request code 0 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent is reused
        // and its extras are replaced by these.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                newIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
}
