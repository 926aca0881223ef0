/*
 * Declares accessor pairs for a purchase record keyed by an int id, with one boolean per
 * purchasable item.
 */
package io.realm;

public interface PurchaseHistoryRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public boolean realmGet$isSoine();
    public void realmSet$isSoine(boolean value);
    public boolean realmGet$isIfPack01();
    public void realmSet$isIfPack01(boolean value);
    public boolean realmGet$isIfPack02();
    public void realmSet$isIfPack02(boolean value);
}
