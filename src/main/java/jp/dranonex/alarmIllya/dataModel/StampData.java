/*
 * Tracks the stamp card: stamps on the current card, cards filled, and six reward slots naming
 * IllustData illustNo values in unlock order. With n cards filled, rewards 1 to n are unlocked;
 * for example, 2 filled cards mean reward1 and reward2 are unlocked and reward3 comes next.
 */
package jp.dranonex.alarmIllya.dataModel;

import io.realm.RealmObject;

/**
 * Stamp card progress. The app keeps one row and reads it with findFirst. Every full card of five
 * stamps unlocks the next reward illustration, reward1 first.
 */
public class StampData extends RealmObject {

    /** 今のカードに押されたスタンプの数（0 から 4） */
    private int progress;
    /** 埋まったカードの数 = 解放済みのごほうびの数 */
    private int archivementCount;
    /** ごほうびイラストの illustNo（解放される順） */
    private int reward1;
    private int reward2;
    private int reward3;
    private int reward4;
    private int reward5;
    private int reward6;

    public StampData() {
    }

    public int getProgress() {
        return progress;
    }

    /**
     * No range check: the value is stored as given, so keeping it within 0 to 4 is up to the
     * caller.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getArchivementCount() {
        return archivementCount;
    }

    /**
     * Also the index of the next reward: a count of 0 points at reward1, a count of 5 at reward6.
     */
    public void setArchivementCount(int archivementCount) {
        this.archivementCount = archivementCount;
    }

    public int getReward1() {
        return reward1;
    }

    public void setReward1(int reward1) {
        this.reward1 = reward1;
    }

    public int getReward2() {
        return reward2;
    }

    public void setReward2(int reward2) {
        this.reward2 = reward2;
    }

    public int getReward3() {
        return reward3;
    }

    public void setReward3(int reward3) {
        this.reward3 = reward3;
    }

    public int getReward4() {
        return reward4;
    }

    public void setReward4(int reward4) {
        this.reward4 = reward4;
    }

    public int getReward5() {
        return reward5;
    }

    public void setReward5(int reward5) {
        this.reward5 = reward5;
    }

    public int getReward6() {
        return reward6;
    }

    public void setReward6(int reward6) {
        this.reward6 = reward6;
    }
}
