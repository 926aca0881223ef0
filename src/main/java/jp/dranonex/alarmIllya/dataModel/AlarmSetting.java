/*
 * Persists one alarm as a Realm row: when it rings (hour and minute, weekday flags or a one-off
 * time), snooze, up to three voices or a random pick, volume, vibration, the illustration shown
 * and the on/off switch. Accessors hold no logic and read or write their field as is. On a row
 * already stored, setters must run inside a Realm write transaction, as Realm requires.
 */
package jp.dranonex.alarmIllya.dataModel;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One alarm. Rows are made with createObject(AlarmSetting.class, id), which sets the primary key.
 * MainFragment queries the on/off state by the field name "isAlarmON", and the settings screens
 * query "id".
 */
public class AlarmSetting extends RealmObject {

    /**
     * Has a getter but no setter, so the key given at creation stays fixed for the row's life.
     */
    @PrimaryKey
    private int id;
    private String name;
    /**
     * Read as 24-hour values: AlarmTimePickerDialog passes hour and minute straight to a
     * TimePickerDialog with is24HourView true, so 7 pm is stored as 19.
     */
    private int hour;
    private int minute;
    /** スヌーズ間隔（分）。0 はスヌーズなし */
    private int snooze;
    /**
     * One flag per weekday; any mix may be true at once, and all seven false means no repeat day.
     */
    private boolean monday;
    private boolean tuesday;
    private boolean wednesday;
    private boolean thursday;
    private boolean friday;
    private boolean saturday;
    private boolean sunday;
    /**
     * Each holds a VoiceData id.
     */
    private int voice1No;
    private int voice2No;
    private int voice3No;
    /** true なら voice1No から voice3No を使わず、起床ボイスからランダムに選ぶ */
    private boolean voiceRandom;
    /** 再生音量（0.0 から 1.0） */
    private float volume;
    private boolean vibration;
    /**
     * Holds an IllustData illustNo.
     */
    private int illustNo;
    private boolean isAlarmON;
    /** 曜日指定のないアラームが鳴る時刻（ミリ秒）。0 は未設定 */
    private long onceAlarmTime;

    public AlarmSetting() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getHour() {
        return hour;
    }

    /**
     * No range check: the value is stored as given.
     */
    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    /**
     * SnoozeDialog's choices are 0, 5, 10, 15 and 30 minutes, but setSnooze accepts any int.
     */
    public int getSnooze() {
        return snooze;
    }

    public void setSnooze(int snooze) {
        this.snooze = snooze;
    }

    public boolean isMonday() {
        return monday;
    }

    public void setMonday(boolean monday) {
        this.monday = monday;
    }

    public boolean isTuesday() {
        return tuesday;
    }

    public void setTuesday(boolean tuesday) {
        this.tuesday = tuesday;
    }

    public boolean isWednesday() {
        return wednesday;
    }

    public void setWednesday(boolean wednesday) {
        this.wednesday = wednesday;
    }

    public boolean isThursday() {
        return thursday;
    }

    public void setThursday(boolean thursday) {
        this.thursday = thursday;
    }

    public boolean isFriday() {
        return friday;
    }

    public void setFriday(boolean friday) {
        this.friday = friday;
    }

    public boolean isSaturday() {
        return saturday;
    }

    public void setSaturday(boolean saturday) {
        this.saturday = saturday;
    }

    public boolean isSunday() {
        return sunday;
    }

    public void setSunday(boolean sunday) {
        this.sunday = sunday;
    }

    public int getVoice1No() {
        return voice1No;
    }

    public void setVoice1No(int voice1No) {
        this.voice1No = voice1No;
    }

    public int getVoice2No() {
        return voice2No;
    }

    public void setVoice2No(int voice2No) {
        this.voice2No = voice2No;
    }

    public int getVoice3No() {
        return voice3No;
    }

    public void setVoice3No(int voice3No) {
        this.voice3No = voice3No;
    }

    public boolean isVoiceRandom() {
        return voiceRandom;
    }

    public void setVoiceRandom(boolean voiceRandom) {
        this.voiceRandom = voiceRandom;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public boolean isVibration() {
        return vibration;
    }

    public void setVibration(boolean vibration) {
        this.vibration = vibration;
    }

    public int getIllustNo() {
        return illustNo;
    }

    public void setIllustNo(int illustNo) {
        this.illustNo = illustNo;
    }

    public boolean isAlarmON() {
        return isAlarmON;
    }

    /**
     * The setter drops the is prefix but writes isAlarmON, the field name that queries filter on,
     * so renaming the field breaks those queries.
     */
    public void setAlarmON(boolean alarmON) {
        isAlarmON = alarmON;
    }

    public long getOnceAlarmTime() {
        return onceAlarmTime;
    }

    public void setOnceAlarmTime(long onceAlarmTime) {
        this.onceAlarmTime = onceAlarmTime;
    }
}
