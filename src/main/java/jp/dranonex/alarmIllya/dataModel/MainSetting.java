/*
 * Holds the app-wide choices: the home wallpaper (a fixed illustration or a random one), whether
 * the tutorial has run, whether screen voices play, and when the main screen last closed.
 * Accessors read and write fields directly, with no checks.
 */
package jp.dranonex.alarmIllya.dataModel;

import java.util.Date;

import io.realm.RealmObject;

/**
 * App-wide settings. The app keeps one row and reads it with findFirst.
 */
public class MainSetting extends RealmObject {

    /** ホーム画面に表示するイラストの番号（randomTopWallpaper が false のとき） */
    private int homeIllustNo;
    private boolean doneTutorial;
    /** true ならホーム画面の壁紙を解放済みイラストからランダムに選ぶ */
    private boolean randomTopWallpaper;
    /** 画面ごとのシステムボイスを鳴らすか */
    private boolean systemVoice;
    /** 最後にメイン画面を閉じた日時。初回起動時は null */
    private Date lastStartupDate;

    public MainSetting() {
    }

    public int getHomeIllustNo() {
        return homeIllustNo;
    }

    /**
     * Stores an IllustData illustNo as given; setRandomTopWallpaper leaves it untouched, so the
     * fixed choice is kept while random mode is on and applies again once it is switched off.
     */
    public void setHomeIllustNo(int homeIllustNo) {
        this.homeIllustNo = homeIllustNo;
    }

    public boolean isDoneTutorial() {
        return doneTutorial;
    }

    public void setDoneTutorial(boolean doneTutorial) {
        this.doneTutorial = doneTutorial;
    }

    public boolean isRandomTopWallpaper() {
        return randomTopWallpaper;
    }

    public void setRandomTopWallpaper(boolean randomTopWallpaper) {
        this.randomTopWallpaper = randomTopWallpaper;
    }

    public boolean isSystemVoice() {
        return systemVoice;
    }

    public void setSystemVoice(boolean systemVoice) {
        this.systemVoice = systemVoice;
    }

    public void setLastStartupDate(Date lastStartupDate) {
        this.lastStartupDate = lastStartupDate;
    }
}
