/*
 * Records which of three paid packs the user owns, one boolean each; the flags match IllustData's
 * ILLUST_CATEGORY_IFPACK1, ILLUST_CATEGORY_IFPACK2 and ILLUST_CATEGORY_SOINE and VoiceData's pack
 * categories, whose contents buying unlocks. Public getters and setters hold no logic of their
 * own: they delegate to the proxy methods below, which alone touch the fields.
 */
package jp.dranonex.alarmIllya.dataModel;

import io.realm.PurchaseHistoryRealmProxyInterface;
import io.realm.RealmObject;

/**
 * What the user has bought. The app keeps one row and reads it with findFirst.
 *
 * Every accessor goes through the realmGet$/realmSet$ pair of PurchaseHistoryRealmProxyInterface.
 */
public class PurchaseHistory extends RealmObject implements PurchaseHistoryRealmProxyInterface {

    private int id;
    /** Soine pack bought. */
    private boolean isSoine;
    /** Pack 1 bought. */
    private boolean isIfPack01;
    /** Pack 2 bought. */
    private boolean isIfPack02;

    public PurchaseHistory() {
    }

    public void setId(int id) {
        realmSet$id(id);
    }

    /**
     * Public names drop the is prefix of the fields, so isSoine() reads the field isSoine through
     * realmGet$isSoine.
     */
    public boolean isSoine() {
        return realmGet$isSoine();
    }

    public void setSoine(boolean soine) {
        realmSet$isSoine(soine);
    }

    public boolean isIfPack01() {
        return realmGet$isIfPack01();
    }

    public void setIfPack01(boolean ifPack01) {
        realmSet$isIfPack01(ifPack01);
    }

    public boolean isIfPack02() {
        return realmGet$isIfPack02();
    }

    public void setIfPack02(boolean ifPack02) {
        realmSet$isIfPack02(ifPack02);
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
    public boolean realmGet$isSoine() {
        return isSoine;
    }

    @Override
    public void realmSet$isSoine(boolean value) {
        isSoine = value;
    }

    @Override
    public boolean realmGet$isIfPack01() {
        return isIfPack01;
    }

    @Override
    public void realmSet$isIfPack01(boolean value) {
        isIfPack01 = value;
    }

    @Override
    public boolean realmGet$isIfPack02() {
        return isIfPack02;
    }

    @Override
    public void realmSet$isIfPack02(boolean value) {
        isIfPack02 = value;
    }
}
