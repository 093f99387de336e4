// Stand-in for the in-app billing v3 helper's Purchase: one purchase as the store reports it
// (purchase state 0 = purchased). The store stand-in (IabHelper) never makes one by itself; only a
// test builds one, for IabHelper.sTestPurchase.
package com.obnevo.puzzlemagazine.util;

public class Purchase {
    private final String mSku;
    private final String mOrderId;
    private final String mToken;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mSignature;

    public Purchase(String sku, String orderId, String token, long purchaseTime, int purchaseState, String signature) {
        mSku = sku;
        mOrderId = orderId;
        mToken = token;
        mPurchaseTime = purchaseTime;
        mPurchaseState = purchaseState;
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getToken() {
        return mToken;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getSignature() {
        return mSignature;
    }
}
