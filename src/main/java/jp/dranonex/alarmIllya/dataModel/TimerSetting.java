package jp.dranonex.alarmIllya.dataModel;

import io.realm.RealmObject;

/**
 * The timer's state and voices. The app keeps one row and reads it with findFirst.
 * Running: onOff true and endUnixTime set. Paused: onOff false, endUnixTime 0 and leftTime set.
 * Stopped: all three cleared.
 */
public class TimerSetting extends RealmObject {

    private boolean onOff;
    /** 一時停止中の残り時間（ミリ秒） */
    private long leftTime;
    /** 動作中のタイマーが鳴る時刻（ミリ秒） */
    private long endUnixTime;
    /** true なら timerVoice1No から timerVoice3No を使わず、タイマーボイスからランダムに選ぶ */
    private boolean randomVoice;
    private int timerVoice1No;
    private int timerVoice2No;
    private int timerVoice3No;

    public TimerSetting() {
    }

    public boolean isOnOff() {
        return onOff;
    }

    public void setOnOff(boolean onOff) {
        this.onOff = onOff;
    }

    public long getLeftTime() {
        return leftTime;
    }

    public void setLeftTime(long leftTime) {
        this.leftTime = leftTime;
    }

    public long getEndUnixTime() {
        return endUnixTime;
    }

    public void setEndUnixTime(long endUnixTime) {
        this.endUnixTime = endUnixTime;
    }

    public boolean isRandomVoice() {
        return randomVoice;
    }

    public void setRandomVoice(boolean randomVoice) {
        this.randomVoice = randomVoice;
    }

    public int getTimerVoice1No() {
        return timerVoice1No;
    }

    public void setTimerVoice1No(int timerVoice1No) {
        this.timerVoice1No = timerVoice1No;
    }

    public int getTimerVoice2No() {
        return timerVoice2No;
    }

    public void setTimerVoice2No(int timerVoice2No) {
        this.timerVoice2No = timerVoice2No;
    }

    public int getTimerVoice3No() {
        return timerVoice3No;
    }

    public void setTimerVoice3No(int timerVoice3No) {
        this.timerVoice3No = timerVoice3No;
    }
}
