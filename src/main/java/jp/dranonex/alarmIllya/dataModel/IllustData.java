package jp.dranonex.alarmIllya.dataModel;

import io.realm.IllustDataRealmProxyInterface;
import io.realm.RealmObject;

/**
 * One illustration: the home wallpaper, alarm backgrounds, album cards and stamp rewards.
 *
 * The shipped data also uses category 2001 for the standard illustrations, 2002 for the stamp
 * rewards and 2006 for the completion illustration (the highest number, unlocked once all others
 * are); no code names those, so they have no constant. Queries name "illustNo", "category" and
 * "unlockFlag". Every accessor goes through the realmGet$/realmSet$ pair of
 * IllustDataRealmProxyInterface.
 */
public class IllustData extends RealmObject implements IllustDataRealmProxyInterface {

    /** Illustrations of pack 1, unlocked by buying it. */
    public static final int ILLUST_CATEGORY_IFPACK1 = 2003;
    /** Illustrations of pack 2, unlocked by buying it. */
    public static final int ILLUST_CATEGORY_IFPACK2 = 2004;
    /** Illustrations of the soine pack, unlocked by buying it. */
    public static final int ILLUST_CATEGORY_SOINE = 2005;

    /** Illustration number, used by MainSetting, AlarmSetting and StampData. */
    private int illustNo;
    private String name;
    /** 2001 standard, 2002 stamp reward, 2006 completion, or one of the ILLUST_CATEGORY_ values. */
    private int category;
    private int topWallpeperCount;
    private int alarmCount;
    /** Full-size image path, relative to the assets when assetFlag is true, else to the files directory. */
    private String illustPath;
    /** Thumbnail path, same rule as illustPath. */
    private String thumbnailPath;
    private boolean assetFlag;
    /** True once the illustration may be shown and chosen. */
    private boolean unlockFlag;
    private boolean albumFlag;
    private int albumCount;

    public IllustData() {
    }

    public int getIllustNo() {
        return realmGet$illustNo();
    }

    public void setIllustNo(int illustNo) {
        realmSet$illustNo(illustNo);
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public void setCategory(int category) {
        realmSet$category(category);
    }

    public void setTopWallpeperCount(int topWallpeperCount) {
        realmSet$topWallpeperCount(topWallpeperCount);
    }

    public void setAlarmCount(int alarmCount) {
        realmSet$alarmCount(alarmCount);
    }

    public String getIllustPath() {
        return realmGet$illustPath();
    }

    public void setIllustPath(String illustPath) {
        realmSet$illustPath(illustPath);
    }

    public String getThumbnailPath() {
        return realmGet$thumbnailPath();
    }

    public void setThumbnailPath(String thumbnailPath) {
        realmSet$thumbnailPath(thumbnailPath);
    }

    public boolean isAssetFlag() {
        return realmGet$assetFlag();
    }

    public void setAssetFlag(boolean assetFlag) {
        realmSet$assetFlag(assetFlag);
    }

    public boolean isUnlockFlag() {
        return realmGet$unlockFlag();
    }

    public void setUnlockFlag(boolean unlockFlag) {
        realmSet$unlockFlag(unlockFlag);
    }

    public void setAlbumFlag(boolean albumFlag) {
        realmSet$albumFlag(albumFlag);
    }

    public void setAlbumCount(int albumCount) {
        realmSet$albumCount(albumCount);
    }

    @Override
    public int realmGet$illustNo() {
        return illustNo;
    }

    @Override
    public void realmSet$illustNo(int value) {
        illustNo = value;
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
    public int realmGet$category() {
        return category;
    }

    @Override
    public void realmSet$category(int value) {
        category = value;
    }

    @Override
    public int realmGet$topWallpeperCount() {
        return topWallpeperCount;
    }

    @Override
    public void realmSet$topWallpeperCount(int value) {
        topWallpeperCount = value;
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
    public String realmGet$illustPath() {
        return illustPath;
    }

    @Override
    public void realmSet$illustPath(String value) {
        illustPath = value;
    }

    @Override
    public String realmGet$thumbnailPath() {
        return thumbnailPath;
    }

    @Override
    public void realmSet$thumbnailPath(String value) {
        thumbnailPath = value;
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
    public boolean realmGet$unlockFlag() {
        return unlockFlag;
    }

    @Override
    public void realmSet$unlockFlag(boolean value) {
        unlockFlag = value;
    }

    @Override
    public boolean realmGet$albumFlag() {
        return albumFlag;
    }

    @Override
    public void realmSet$albumFlag(boolean value) {
        albumFlag = value;
    }

    @Override
    public int realmGet$albumCount() {
        return albumCount;
    }

    @Override
    public void realmSet$albumCount(int value) {
        albumCount = value;
    }
}
