package jp.dranonex.alarmIllya.dataModel;

import io.realm.RealmObject;

/**
 * One soine (sleep) talk: two voices played one after the other. Looked up by "patternID" from
 * SoineSetting and by "patternName" in the pattern list, so both must be unique.
 */
public class SoinePattern extends RealmObject {

    /** パターン番号。1 以上（0 は「未選択」を表す） */
    private int patternID;
    private String patternName;
    /** 1つ目に再生する VoiceData の id */
    private int voice1No;
    /** 2つ目に再生する VoiceData の id */
    private int voice2No;

    public SoinePattern() {
    }

    public int getPatternID() {
        return patternID;
    }

    public void setPatternID(int patternID) {
        this.patternID = patternID;
    }

    public String getPatternName() {
        return patternName;
    }

    public void setPatternName(String patternName) {
        this.patternName = patternName;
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
}
