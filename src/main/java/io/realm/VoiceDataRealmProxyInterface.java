/*
 * Declares realmGet$ and realmSet$ accessors for a voice record. The record holds its id, name,
 * file name, category, time and script. It also holds boolean flags for where and how the voice
 * may be used, and counters for alarm, timer and album use.
 */
package io.realm;

public interface VoiceDataRealmProxyInterface {
    /**
     * Each getter is followed by the setter of the same type, and Realm's proxy classes implement
     * both so these fields go through the database.
     */
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$fileName();
    public void realmSet$fileName(String value);
    public int realmGet$categoryID();
    public void realmSet$categoryID(int value);
    public int realmGet$time();
    public void realmSet$time(int value);
    public boolean realmGet$soineFlag();
    public void realmSet$soineFlag(boolean value);
    public boolean realmGet$unlocked();
    public void realmSet$unlocked(boolean value);
    public boolean realmGet$homeTapFlag();
    public void realmSet$homeTapFlag(boolean value);
    public boolean realmGet$wakeupFlag();
    public void realmSet$wakeupFlag(boolean value);
    public boolean realmGet$timerFlag();
    public void realmSet$timerFlag(boolean value);
    public boolean realmGet$systemFlag();
    public void realmSet$systemFlag(boolean value);
    public boolean realmGet$soineBreath();
    public void realmSet$soineBreath(boolean value);
    public String realmGet$script();
    public void realmSet$script(String value);
    public int realmGet$alarmCount();
    public void realmSet$alarmCount(int value);
    public int realmGet$timerCount();
    public void realmSet$timerCount(int value);
    public int realmGet$albumCount();
    public void realmSet$albumCount(int value);
    public boolean realmGet$assetFlag();
    public void realmSet$assetFlag(boolean value);
    public boolean realmGet$soineTalkFlag();
    public void realmSet$soineTalkFlag(boolean value);
    public boolean realmGet$wakeupRandomFlag();
    public void realmSet$wakeupRandomFlag(boolean value);
}
