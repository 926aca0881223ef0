package jp.dranonex.alarmIllya;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

import jp.dranonex.alarmIllya.dataModel.AlarmSetting;

/**
 * The alarm time picker of SettingAlarmSetActivity. It opens on the alarm's current hour and
 * minute (24-hour clock, as the row shows it) and hands the chosen time to the listener set with
 * setCallbackListener.
 */
public class AlarmTimePickerDialog extends DialogFragment {
    private TimePickerDialog.OnTimeSetListener listener = null;    //時刻設定の通知先

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public AlarmTimePickerDialog() { }

    //時刻設定結果の通知先を設定
    public void setCallbackListener(TimePickerDialog.OnTimeSetListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //設定中のアラームの時刻を初期値にする（アラームがなければ現在時刻）
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        AlarmSetting item = ((SettingAlarmSetActivity) getActivity()).getItem();
        if (item != null) {
            hour = item.getHour();
            minute = item.getMinute();
        }

        return new TimePickerDialog(getActivity(), listener, hour, minute, true);
    }
}
