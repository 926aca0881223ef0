/*
 * Declares a realmGet$ and realmSet$ accessor pair for each stored field of an illustration
 * record, covering its number, name, category, paths, counters and flags. Realm's proxy classes
 * implement these pairs, so the model's fields are read from and written to the database.
 */
package io.realm;

public interface IllustDataRealmProxyInterface {
    /**
     * Each getter is followed by a setter of the same type, so adding a field means adding both
     * methods.
     */
    public int realmGet$illustNo();
    public void realmSet$illustNo(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public int realmGet$category();
    public void realmSet$category(int value);
    public int realmGet$topWallpeperCount();
    public void realmSet$topWallpeperCount(int value);
    public int realmGet$alarmCount();
    public void realmSet$alarmCount(int value);
    public String realmGet$illustPath();
    public void realmSet$illustPath(String value);
    public String realmGet$thumbnailPath();
    public void realmSet$thumbnailPath(String value);
    public boolean realmGet$assetFlag();
    public void realmSet$assetFlag(boolean value);
    public boolean realmGet$unlockFlag();
    public void realmSet$unlockFlag(boolean value);
    public boolean realmGet$albumFlag();
    public void realmSet$albumFlag(boolean value);
    public int realmGet$albumCount();
    public void realmSet$albumCount(int value);

}
