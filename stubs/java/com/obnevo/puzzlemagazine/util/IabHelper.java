// Stand-in for the in-app billing v3 helper (IabHelper) over Google Play's billing service. It
// answers as a store where nothing was bought: setup succeeds, an inventory query lists the
// queried products and holds no purchase, consuming succeeds, and a purchase flow opens no store
// screen and ends unpaid with the store's user-cancelled answer. No key is used or checked.
// Answers come on the main thread, as with the real helper.
// Test hook: sTestPurchase (below) is the only way to get a purchase reported.
package com.obnevo.puzzlemagazine.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Test hook, for tests only: a purchase set here is reported as bought by the next purchase
     * flow for its SKU, and is then cleared. Nothing else ever reports a purchase.
     */
    public static Purchase sTestPurchase;

    public boolean mSetupDone = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mRequestCode;
    private String mPurchasingSku;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                mSetupDone = true;
                if (listener != null) listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        final Inventory inventory = new Inventory();
        if (querySkuDetails) {
            if (moreItemSkus != null) for (String sku : moreItemSkus) inventory.addSkuDetails(new SkuDetails(sku, "", sku, ""));
            if (moreSubsSkus != null) for (String sku : moreSubsSkus) inventory.addSkuDetails(new SkuDetails(sku, "", sku, ""));
        }
        mHandler.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        mRequestCode = requestCode;
        mPurchasingSku = sku;
        mPurchaseListener = listener;
        // No store screen opens: the flow ends as when the user leaves the store's screen.
        mHandler.post(new Runnable() {
            public void run() {
                endPurchaseFlow();
            }
        });
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, requestCode, listener);
    }

    /**
     * Ends a running purchase flow started with requestCode and returns true; returns false when
     * no flow of that request code runs.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        endPurchaseFlow();
        return true;
    }

    private void endPurchaseFlow() {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (listener == null) return;
        mPurchaseListener = null;
        Purchase purchase = sTestPurchase;
        if (purchase != null && purchase.getSku().equals(mPurchasingSku)) {
            sTestPurchase = null;
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }

    public static class IabAsyncInProgressException extends Exception {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
