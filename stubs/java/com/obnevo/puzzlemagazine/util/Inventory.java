// Stand-in for the in-app billing v3 helper's Inventory: the store listings and purchases that an
// inventory query returned. From the store stand-in it holds no purchase.
package com.obnevo.puzzlemagazine.util;

import java.util.HashMap;

public class Inventory {
    private final HashMap<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final HashMap<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }
}
