package jp.dranonex.alarmIllya.dataModel;

import io.realm.RealmObject;

/**
 * Soine (sleep) mode settings. The app keeps one row and reads it with findFirst.
 */
public class SoineSetting extends RealmObject {

    /** 選択中の SoinePattern の patternID */
    private int voicePattern;
    /** 添い寝ボイスを最後まで聞いた回数 */
    private int useCount;

    public SoineSetting() {
    }

    public int getVoicePattern() {
        return voicePattern;
    }

    public void setVoicePattern(int voicePattern) {
        this.voicePattern = voicePattern;
    }

    public int getUseCount() {
        return useCount;
    }

    public void setUseCount(int useCount) {
        this.useCount = useCount;
    }
}
