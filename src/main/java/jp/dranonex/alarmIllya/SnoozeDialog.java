package jp.dranonex.alarmIllya;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * The snooze interval choice of SettingAlarmSetActivity: off, or a number of minutes. The chosen
 * value goes to the activity's setSnoozeInterval (0 for off). Back or a touch outside changes
 * nothing.
 */
public class SnoozeDialog extends DialogFragment {
    //選択肢（分）。0はスヌーズしない
    private static final int[] SNOOZE_MINUTES = {0, 5, 10, 15, 30};

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public SnoozeDialog() { }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //表示文字列は設定画面の表示と同じ（「しない」または 数字＋単位）
        String[] labels = new String[SNOOZE_MINUTES.length];
        for (int i = 0; i < SNOOZE_MINUTES.length; i++) {
            if (SNOOZE_MINUTES[i] <= 0) {
                labels[i] = getString(R.string.setting_alarm_set_snooze_not);
            } else {
                labels[i] = Integer.toString(SNOOZE_MINUTES[i]) + getString(R.string.setting_alarm_set_snooze_unit);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.setting_alarm_set_snooze_title));
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //選択した間隔を設定画面へ反映
                ((SettingAlarmSetActivity) getActivity()).setSnoozeInterval(SNOOZE_MINUTES[which]);
            }
        });
        return builder.create();
    }
}
