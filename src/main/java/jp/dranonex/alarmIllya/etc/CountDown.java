package jp.dranonex.alarmIllya.etc;

import android.os.CountDownTimer;

import jp.dranonex.alarmIllya.startView.TimerFragment;

/**
 * Drives the timer screen's countdown display. Each tick asks the TimerFragment to redraw the
 * remaining time (it reads the time left from its stored end time, not from this timer); the
 * finish draws the last value and tells the fragment the countdown ended.
 * The timer's ringing itself is not started here; that comes from the registered alarm.
 */
public class CountDown extends CountDownTimer {
    private TimerFragment timerFragment = null;     //表示を更新するタイマー画面

    public CountDown(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    //表示先のタイマー画面を設定
    public void setTimerFragment(TimerFragment timerFragment) {
        this.timerFragment = timerFragment;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        //残り時間表示を更新
        if (timerFragment != null) {
            timerFragment.updateCountDownTextView();
        }
    }

    @Override
    public void onFinish() {
        //最後の表示（00:00:00）を反映して終了を通知
        if (timerFragment != null) {
            timerFragment.updateCountDownTextView();
            timerFragment.finishTimerOnTimerView();
        }
    }
}
