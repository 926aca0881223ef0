/*
 * Runs when an alarm fires: it wakes the screen with a timed wake lock, clears expired one-shot
 * alarms, reschedules every weekly-repeating alarm and then forwards the incoming intent to
 * CallFromAlarmActivity. VariableClass.allInitilize must run before anything else, because both
 * the Realm queries and the rescheduling use VariableClass.realm. Expired one-shot alarms are
 * cleared inside one Realm transaction before the repeat pass reads the same results. The wake
 * lock is taken first and released last, so the device stays awake while the database work and the
 * activity launch happen.
 */
package jp.dranonex.alarmIllya.Receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import io.realm.RealmResults;

import jp.dranonex.alarmIllya.CallFromAlarmActivity;
import jp.dranonex.alarmIllya.R;
import jp.dranonex.alarmIllya.dataModel.AlarmSetting;
import jp.dranonex.alarmIllya.etc.VariableClass;

public class AlarmReceiver extends BroadcastReceiver {

    private final int NEXT_DAY_WEEK_DEFAULT = -1;
    /**
     * 繰り返し用アラームもここで設定をする
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        VariableClass.allInitilize(context);
        VariableClass.dbg(context);
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE
                , "MyWakelockTag");
        // The resource value is in seconds, so 30 becomes 30000 ms. The timeout frees the lock
        // even if the release at the end is never reached.
        wakeLock.acquire(context.getResources().getInteger(R.integer.power_on_time) * 1000);

        // 単発アラームは処理後一度アラームONのフラグを殺す

        VariableClass.realm.beginTransaction();
        RealmResults<AlarmSetting> alarmSettings = VariableClass.realm.where(AlarmSetting.class).findAll();
        int i = 0;
        for (i = 0; i < alarmSettings.size(); i++) {
            AlarmSetting loadData = alarmSettings.get(i);
            // A stored time of 0L also passes this check, so alarms that were already cleared are
            // simply written with the same values again.
            if(loadData.getOnceAlarmTime() <= System.currentTimeMillis()){
                // Only alarms with no weekday selected count as one-shot; alarms with any weekday
                // set keep their time and are handled by the repeat loop.
                if((!loadData.isSunday() &&
                        !loadData.isMonday() &&
                        !loadData.isTuesday() &&
                        !loadData.isWednesday() &&
                        !loadData.isThursday() &&
                        !loadData.isFriday() &&
                        !loadData.isSaturday())){
                    loadData.setOnceAlarmTime(0L);  // 消す
                    // Turning the alarm off together with zeroing its time keeps an expired
                    // one-shot from being seen as pending.
                    loadData.setAlarmON(false);
                }
            }
        }
        // The write transaction ends here, so the rescheduling loop below runs outside it.
        VariableClass.realm.commitTransaction();

        // This loop walks the same results as the first pass, so each repeating alarm is
        // rescheduled from the current weekday.
        for (i = 0; i < alarmSettings.size(); i++) {
            AlarmSetting loadData = alarmSettings.get(i);
            if(loadData.isSunday() ||
                    loadData.isMonday() ||
                    loadData.isTuesday() ||
                    loadData.isWednesday() ||
                    loadData.isThursday() ||
                    loadData.isFriday() ||
                    loadData.isSaturday()){
                // Week Repケース
                int nowWeek = VariableClass.getWeekOfDay();
                VariableClass.setReWeekAlarmData(loadData, nowWeek, context);
            }
        }

        // The incoming intent is reused instead of building a new one, so any extras the alarm was
        // scheduled with reach the activity.
        intent.setClass(context, CallFromAlarmActivity.class);
        intent.setAction("android.intent.action.FROM_ALARM");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }

        // send() only dispatches the launch. ON_AFTER_RELEASE keeps the screen on briefly after
        // this release, while the activity may still be starting.
        wakeLock.release();
    }
}
