package jp.dranonex.alarmIllya.dataModel;

import io.realm.VoiceDataRealmProxyInterface;
import io.realm.RealmObject;

/**
 * One voice clip with its line and the flags that decide where the app may play it.
 *
 * Queries name the fields directly ("id", "categoryID", "unlocked", "wakeupFlag", "timerFlag",
 * "homeTapFlag", "soineTalkFlag", "soineBreath"), so the field names must stay as they are. Every
 * accessor goes through the realmGet$/realmSet$ pair of VoiceDataRealmProxyInterface.
 */
public class VoiceData extends RealmObject implements VoiceDataRealmProxyInterface {

    /** Alarm voices of the standard set, offered on the first tab of the voice picker. */
    public static final int VOICE_CATEGORY_DEFAULT = 1001;
    /** Screen, timer-countdown and home-tap voices; listed in the album, never offered for alarms. */
    public static final int VOICE_CATEGORY_SYSTEM = 1002;
    /** Voices of pack 1, unlocked by buying it. */
    public static final int VOICE_CATEGORY_IFPACK1 = 1003;
    /** Voices of pack 2, unlocked by buying it. */
    public static final int VOICE_CATEGORY_IFPACK2 = 1004;
    /** Soine (sleep) voices, unlocked by buying the soine pack. */
    public static final int VOICE_CATEGORY_SOINE = 1005;
    /** Voices that pack 1 adds to the standard list. */
    public static final int VOICE_CATEGORY_DEFAULT_ADD1 = 1006;
    /** Voices that pack 2 adds to the standard list. */
    public static final int VOICE_CATEGORY_DEFAULT_ADD2 = 1007;

    /** Voice number. Alarm, timer and soine settings refer to voices by this number. */
    private int id;
    /** Short label shown in the alarm settings. */
    private String name;
    /** Sound file path, relative to the assets when assetFlag is true, else to the files directory. */
    private String fileName;
    /** One of the VOICE_CATEGORY_ values. */
    private int categoryID;
    /** Length of the clip in whole seconds. */
    private int time;
    private boolean soineFlag;
    private boolean unlocked;
    private boolean homeTapFlag;
    private boolean wakeupFlag;
    private boolean timerFlag;
    private boolean systemFlag;
    private boolean soineBreath;
    /** The spoken line, shown in the lists. */
    private String script;
    private int alarmCount;
    private int timerCount;
    private int albumCount;
    private boolean assetFlag;
    private boolean soineTalkFlag;
    private boolean wakeupRandomFlag;

    public VoiceData() {
    }

    public int getId() {
        return realmGet$id();
    }

    public void setId(int id) {
        realmSet$id(id);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getFileName() {
        return realmGet$fileName();
    }

    public void setFileName(String fileName) {
        realmSet$fileName(fileName);
    }

    public int getCategoryID() {
        return realmGet$categoryID();
    }

    public void setCategoryID(int categoryID) {
        realmSet$categoryID(categoryID);
    }

    public int getTime() {
        return realmGet$time();
    }

    public void setTime(int time) {
        realmSet$time(time);
    }

    public void setSoineFlag(boolean soineFlag) {
        realmSet$soineFlag(soineFlag);
    }

    public void setUnlocked(boolean unlocked) {
        realmSet$unlocked(unlocked);
    }

    public void setHomeTapFlag(boolean homeTapFlag) {
        realmSet$homeTapFlag(homeTapFlag);
    }

    public void setWakeupFlag(boolean wakeupFlag) {
        realmSet$wakeupFlag(wakeupFlag);
    }

    public void setTimerFlag(boolean timerFlag) {
        realmSet$timerFlag(timerFlag);
    }

    public void setSystemFlag(boolean systemFlag) {
        realmSet$systemFlag(systemFlag);
    }

    public void setSoineBreath(boolean soineBreath) {
        realmSet$soineBreath(soineBreath);
    }

    public String getScript() {
        return realmGet$script();
    }

    public void setScript(String script) {
        realmSet$script(script);
    }

    public void setAlarmCount(int alarmCount) {
        realmSet$alarmCount(alarmCount);
    }

    public void setTimerCount(int timerCount) {
        realmSet$timerCount(timerCount);
    }

    public void setAlbumCount(int albumCount) {
        realmSet$albumCount(albumCount);
    }

    public boolean isAssetFlag() {
        return realmGet$assetFlag();
    }

    public void setAssetFlag(boolean assetFlag) {
        realmSet$assetFlag(assetFlag);
    }

    public void setSoineTalkFlag(boolean soineTalkFlag) {
        realmSet$soineTalkFlag(soineTalkFlag);
    }

    public void setWakeupRandomFlag(boolean wakeupRandomFlag) {
        realmSet$wakeupRandomFlag(wakeupRandomFlag);
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(int value) {
        id = value;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$name(String value) {
        name = value;
    }

    @Override
    public String realmGet$fileName() {
        return fileName;
    }

    @Override
    public void realmSet$fileName(String value) {
        fileName = value;
    }

    @Override
    public int realmGet$categoryID() {
        return categoryID;
    }

    @Override
    public void realmSet$categoryID(int value) {
        categoryID = value;
    }

    @Override
    public int realmGet$time() {
        return time;
    }

    @Override
    public void realmSet$time(int value) {
        time = value;
    }

    @Override
    public boolean realmGet$soineFlag() {
        return soineFlag;
    }

    @Override
    public void realmSet$soineFlag(boolean value) {
        soineFlag = value;
    }

    @Override
    public boolean realmGet$unlocked() {
        return unlocked;
    }

    @Override
    public void realmSet$unlocked(boolean value) {
        unlocked = value;
    }

    @Override
    public boolean realmGet$homeTapFlag() {
        return homeTapFlag;
    }

    @Override
    public void realmSet$homeTapFlag(boolean value) {
        homeTapFlag = value;
    }

    @Override
    public boolean realmGet$wakeupFlag() {
        return wakeupFlag;
    }

    @Override
    public void realmSet$wakeupFlag(boolean value) {
        wakeupFlag = value;
    }

    @Override
    public boolean realmGet$timerFlag() {
        return timerFlag;
    }

    @Override
    public void realmSet$timerFlag(boolean value) {
        timerFlag = value;
    }

    @Override
    public boolean realmGet$systemFlag() {
        return systemFlag;
    }

    @Override
    public void realmSet$systemFlag(boolean value) {
        systemFlag = value;
    }

    @Override
    public boolean realmGet$soineBreath() {
        return soineBreath;
    }

    @Override
    public void realmSet$soineBreath(boolean value) {
        soineBreath = value;
    }

    @Override
    public String realmGet$script() {
        return script;
    }

    @Override
    public void realmSet$script(String value) {
        script = value;
    }

    @Override
    public int realmGet$alarmCount() {
        return alarmCount;
    }

    @Override
    public void realmSet$alarmCount(int value) {
        alarmCount = value;
    }

    @Override
    public int realmGet$timerCount() {
        return timerCount;
    }

    @Override
    public void realmSet$timerCount(int value) {
        timerCount = value;
    }

    @Override
    public int realmGet$albumCount() {
        return albumCount;
    }

    @Override
    public void realmSet$albumCount(int value) {
        albumCount = value;
    }

    @Override
    public boolean realmGet$assetFlag() {
        return assetFlag;
    }

    @Override
    public void realmSet$assetFlag(boolean value) {
        assetFlag = value;
    }

    @Override
    public boolean realmGet$soineTalkFlag() {
        return soineTalkFlag;
    }

    @Override
    public void realmSet$soineTalkFlag(boolean value) {
        soineTalkFlag = value;
    }

    @Override
    public boolean realmGet$wakeupRandomFlag() {
        return wakeupRandomFlag;
    }

    @Override
    public void realmSet$wakeupRandomFlag(boolean value) {
        wakeupRandomFlag = value;
    }
}
