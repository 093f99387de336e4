/*
 * Wraps Google Play in-app billing through IabHelper for hint packs, a coin pack, subscriptions
 * and magazines, which use their numeric id as the product ID. setup() starts the helper and then
 * queries inventory for the five fixed product IDs. The inventory listener records subscription
 * state, consumes any leftover consumable, and copies store prices and owned state for every
 * magazine into preferences. Each buy method stores the requested product ID in last_request
 * before launching the store flow. The purchase listener has the server confirm the purchase, then
 * grants hints, coins, a subscription or a magazine. State is shared through Game's static fields
 * and Game.pref.
 */
package com.obnevo.puzzlemagazine;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.MagazineInfo;
import com.obnevo.puzzlemagazine.util.IabHelper;
import com.obnevo.puzzlemagazine.util.IabResult;
import com.obnevo.puzzlemagazine.util.Inventory;
import com.obnevo.puzzlemagazine.util.Purchase;
import com.obnevo.puzzlemagazine.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class IAPWrapper {
	/**
	 * Fixed product IDs for the two subscription tiers, the coin pack and the two hint packs;
	 * magazine product IDs are instead built from MagazineInfo.id as a decimal string.
	 */
	private static final String SKU_SUBSCRIBE_80 = "purchase_subscribe";
    private static final String SKU_SUBSCRIBE_120 = "purchase_subscribe_120";
    private static final String SKU_50_COINS = "fifty_coins";
    private static final String SKU_HINT = "purchase_scanword_hints";
    private static final String SKU_HINT_100 = "purchase_scanword_hints_100";
    /**
     * Created once in the constructor; setup() starts it, and every buy method calls it directly
     * inside a catch that discards any exception.
     */
    IabHelper mHelper;
    Game g;
    public IAPWrapper(Game g){
        this.g = g;

        // mHelper has no initializer, so on a new instance this check always passes; the helper is
        // bound to the static Game.Instance rather than to the g argument.
        if(mHelper==null) {
            String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
            mHelper = new IabHelper(Game.Instance, base64EncodedPublicKey);
        }

    }
    private static boolean billingSupported;
	private static boolean billingInit;
	public static boolean purchase_process;
	/**
	 * Request code passed to every launchPurchaseFlow and launchSubscriptionPurchaseFlow call in
	 * this class.
	 */
	static final int RC_REQUEST = 7702;
	/**
	 * Product ID of the purchase most recently launched by a buy method; the purchase listener
	 * reads it only to pick which already-owned error to report.
	 */
	private String last_request = null;
	

    /**
     * Handles the end of every purchase flow: it reports failures, has the server confirm the
     * purchase, grants goods by product ID, then checks whether the ID names a magazine and
     * unlocks it.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
    = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (result.isFailure()) {
                // Only already-owned failures are reported; any other failure response returns
                // without a report or any grant.
                if(result.getResponse()==IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                    if(last_request.equalsIgnoreCase(SKU_HINT) ||
                            last_request.equalsIgnoreCase(SKU_HINT_100)) {
                        if(last_request.equalsIgnoreCase(SKU_HINT))
                            DBUtil.postError(new Throwable("SKU_HINT 30 fail, aloready owned, "+Game.getHash()), "SKU_HINT 30 fail, aloready owned, " + Game.getHash());
                        else
                            DBUtil.postError(new Throwable("SKU_HINT 100 fail, aloready owned, "+Game.getHash()), "SKU_HINT 100 fail, aloready owned, "+Game.getHash());
                    }  else if(last_request.equalsIgnoreCase(SKU_SUBSCRIBE_80) ||
                            last_request.equalsIgnoreCase(SKU_SUBSCRIBE_120)) {
                        DBUtil.postError(new Throwable("SKU_SUBSCRIBE_80  fail, aloready owned, "+Game.getHash()), "SKU_SUBSCRIBE_80  fail, aloready owned, " + Game.getHash());
                    } else if(last_request.equalsIgnoreCase(SKU_50_COINS)) {
                        DBUtil.postError(new Throwable(), "SKU_50_COINS  fail, aloready owned, " + Game.getHash());
                    }
                }
                return;
            }

            // Hash, product ID, token and signature are joined with commas, encrypted and posted
            // with "cpurchase"; any reply other than exactly "ok", or any exception, ends handling
            // with nothing granted.
            try{
                String encrypted =
                DBUtil.encrypt(Game.getHash() + "," + purchase.getSku() + "," + purchase.getToken() + "," + purchase.getSignature());
                String answer =
                DBUtil.serverRequest(new String[] {"e", "d" }, new String[] { "cpurchase", encrypted }, Game.Instance);
                if(!"ok".equals(answer)) {
                    DBUtil.postError(new Throwable("Purchase, server returns error: " + answer + ", hash: " + Game.getHash()+", "+Game.mCurrentPlayerID+", sku "+purchase.getSku()));
                    return;
                }
            } catch (Exception e) {
                DBUtil.postError(e);
                return;
            }

            try{ // purchases with a short token are not provisioned
                // Only token lengths 1 to 39 stop here, for example a 30-character token; an empty
                // token or one of 40 or more characters goes on. An exception while reading the
                // token is reported and provisioning continues.
                if(purchase.getToken().length()>0 && purchase.getToken().length()<40)
                    return;
            } catch (Exception e) {
                DBUtil.postError(e);
            }

            // Hint and coin packs are granted locally before consumeAsync, so a failed consume
            // does not undo the grant. If consumption cannot start, the purchase stays unconsumed
            // and the inventory listener consumes it on a later query.
            if (purchase.getSku().equals(SKU_HINT)) {
                purchaseHintsProcess(30);

                // Loyalty is raised by 10 for the 30-hint pack and by 20 for the 100-hint pack.
                Game.Instance.addLoyality(10);
                try {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    DBUtil.postError(e);
                }
                // The tracked revenue is a fixed amount per pack (30, 65, 50 or 120 RUB), not the
                // price the store returned.
                Game.sendTrackPurchase(purchase.getOrderId(), "30 Hints", "Hints", "30 Hints", 30d, 1, "RUB");
            } else if(purchase.getSku().equals(SKU_HINT_100)){
                purchaseHintsProcess(100);
                Game.Instance.addLoyality(20);
                try {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    DBUtil.postError(e);
                }
                Game.sendTrackPurchase(purchase.getOrderId(), "100 Hints", "Hints", "100 Hints", 65d, 1, "RUB");
            } else if(purchase.getSku().equals(SKU_50_COINS)) {
                // The purchase time, token and signature are joined with "~" and handed to
                // Game.addCoin along with the 50 coins.
                Game.addCoin(Game.pref, 50, false, 9, purchase.getPurchaseTime() + "~" + purchase.getToken() + "~" + purchase.getSignature());
                try {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    DBUtil.postError(e);
                }
                Game.sendTrackPurchase(purchase.getOrderId(), "50 Coins", "Coins", "50 Coins", 50d, 1, "RUB");
            } else if(purchase.getSku().equals(SKU_SUBSCRIBE_80) || purchase.getSku().equals(SKU_SUBSCRIBE_120)) {
                Game.sendTrackPurchase(purchase.getOrderId(), "Подписка 120", "Подписка 120", "Подписка 120", 120d, 1, "RUB");
                setSubscribe(true, purchase.getPurchaseTime());
            }
            // Every successful purchase, consumables included, reaches this lookup. A product ID
            // that matches no magazine leaves mi null, and the editor is then never applied.
            SharedPreferences.Editor e = Game.pref.edit();
            String sku = purchase.getSku();
            MagazineInfo mi = null;
            // Searches the catalog and then the 2014 to 2017 sets, stopping at the first
            // case-insensitive match between the product ID and a magazine id written as a decimal
            // string.
            for(MagazineInfo _mi : Game.mMagazineUI._catalog) {
                if(sku.equalsIgnoreCase(""+_mi.id)) {
                    mi = _mi;
                    break;
                }
            }
            if(mi==null)
                for(MagazineInfo _mi : Game.mMagazineUI._set2014) {
                    if(sku.equalsIgnoreCase(""+_mi.id)) {
                        mi = _mi;
                        break;
                    }
                }
            if(mi==null)
                for(MagazineInfo _mi : Game.mMagazineUI._set2015) {
                    if(sku.equalsIgnoreCase(""+_mi.id)) {
                        mi = _mi;
                        break;
                    }
                }
            if(mi==null)
                for(MagazineInfo _mi : Game.mMagazineUI._set2016) {
                    if(sku.equalsIgnoreCase(""+_mi.id)) {
                        mi = _mi;
                        break;
                    }
                }
            if(mi==null)
                for(MagazineInfo _mi : Game.mMagazineUI._set2017) {
                    if(sku.equalsIgnoreCase(""+_mi.id)) {
                        mi = _mi;
                        break;
                    }
                }
            if(mi!=null) {
                // Stores an encrypted "2,<current millis>,1" under "<id>_details"; the leading 2
                // is the same state the inventory listener passes to changeMagazinePayState for
                // owned magazines.
                String s = "2,"+System.currentTimeMillis()+",1";
                e.putString(mi.id +"_details", DBUtil.encrypt(s));
                e.apply();
                BuyOpenDialog.hide();

                Game.mMagazineUI.loadMagazine(mi);

                if (Game.pref != null) {
                    try {
                        try {
                            String orderId = purchase.getOrderId();
                            // Revenue tracking and the extra 10 loyalty happen only when the order
                            // id is non-null and contains a dot; the how-to dialog is shown either
                            // way.
                            if (orderId != null && orderId.contains(".")) {
                                Game.sendTrackPurchase(purchase.getOrderId(), mi.name, mi.id + "", "Vendor: " + mi.vendor_id, 30, 1, "RUB");
                                Game.Instance.addLoyality(10);
                            }
                        } catch (Exception ex) {
                            Log.e(Game.TAG, ex.getMessage(), ex);
                        }

                        Game.Instance.showHowToDialog(R.string.how_bought_mag);
                    } catch (NumberFormatException e1) {
                        DBUtil.postError(e1);
                    }
                }
            }
        }
    };
    /**
     * Only logs the outcome, because the purchase listener grants goods before it starts
     * consumption.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            if (result.isSuccess()) {
                Log.d(Game.TAG, "Consumption successful. Provisioning.");
            }
            else {
                Log.e(Game.TAG, result.getMessage());
            }
        }
    };
    /**
     * Applies the inventory query. On failure it hides the wait indicator and marks both
     * syncIAPDone and IAPReceived, so the shop stops waiting even though no data arrived.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            if (result == null || result.isFailure()) {
                Log.e(Game.TAG, result!=null?result.getMessage():"null");
                Game.mMagazineUI.mShopView.syncIAPDone = true;
                ShopView.toolwaitHide();
                Game.mMagazineUI.mShopView.IAPReceived = true;
                return;
            }

            // When both subscription tiers are owned, the 120 purchase decides. Purchase state 0
            // sets the flag with its time; any other state clears it. If neither tier is owned but
            // either has store details, the flag is cleared; with no details either, the stored
            // state is left as it is.
            Purchase subscribe = inventory.getPurchase(SKU_SUBSCRIBE_80);
            Purchase subscribe_120 = inventory.getPurchase(SKU_SUBSCRIBE_120);
            if(subscribe_120 != null) subscribe = subscribe_120;
            if(subscribe != null) {
                setSubscribe(subscribe.getPurchaseState() == 0, subscribe.getPurchaseTime());
            } else if(inventory.hasDetails(SKU_SUBSCRIBE_80) || inventory.hasDetails(SKU_SUBSCRIBE_120))
                setSubscribe(false, 0);

            // At most one leftover consumable is consumed per query, checked in the order coins,
            // 30 hints, 100 hints. Finding one returns early and skips the magazine sync, the
            // achievements and the gift menu for this query; an exception here falls through to
            // the sync.
            try {
                Purchase coins = inventory.getPurchase(SKU_50_COINS);
                if (coins != null) {
                    Log.d(Game.TAG, "We have coins. Consuming it.");
                    mHelper.consumeAsync(coins, mConsumeFinishedListener);
                    return;
                }
                Purchase hint = inventory.getPurchase(SKU_HINT);
                if (hint != null) {
                    Log.d(Game.TAG, "We have hints 30. Consuming it.");
                    mHelper.consumeAsync(hint, mConsumeFinishedListener);
                    return;
                }
                Purchase hint100 = inventory.getPurchase(SKU_HINT_100);
                if (hint100 != null) {
                    Log.d(Game.TAG, "We have hints 100. Consuming it.");
                    mHelper.consumeAsync(hint100, mConsumeFinishedListener);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Recounts owned magazines from zero on every query. For each magazine, the store
            // title, price and description are cached in preferences, and the paid state is set to
            // 2 if owned or 0 if not.
            if(Game.mMagazineUI!=null) {
                purchases_count = 0;
                SharedPreferences.Editor ed = Game.pref.edit();
                // Iterates over an array copy of _allMagazines rather than over the list itself.
                MagazineInfo[] mINFO = Game.mMagazineUI._allMagazines.toArray(new MagazineInfo[Game.mMagazineUI._allMagazines.size()]);
                for(MagazineInfo mi : mINFO) {
                    try {
                        if (inventory.hasDetails(""+mi.id)) {
                            SkuDetails sd = inventory.getSkuDetails(""+mi.id);
                            if(sd!=null) {
                                mi.key = sd.getSku();
                                mi.price = sd.getPrice();
                                // The title is cut before its first "(", so "Issue 5 (Shop)"
                                // becomes "Issue 5 " with the trailing space kept.
                                mi.name = sd.getTitle().split("\\(")[0];
                                mi.author = sd.getDescription();
                                ed.putString(mi.id + "_price", mi.price);
                                ed.putString(mi.id + "_title", mi.name);
                                ed.putString(mi.id + "_author", mi.author);
                            }
                        }
                        if(inventory.hasPurchase(""+mi.id)) {
                            purchases_count++;
                            MagazineInfo.changeMagazinePayState(mi.id, 2, ed);
                            mi.purchased = true;
                            mi.price = Game.r.getString(R.string.bought);
                        } else {
                            MagazineInfo.changeMagazinePayState(mi.id, 0, ed);
                            mi.purchased = false;
                        }
                    } catch (Exception e) {

                    }
                }
                ed.apply();
                // The thresholds are checked one after the other, so owning 12 magazines unlocks
                // both achievements.
                if(purchases_count>=5)
                    Game.unlockAchivement(Game.r.getString(R.string.achievement_sponsor));
                if(purchases_count>=10)
                    Game.unlockAchivement(Game.r.getString(R.string.achievement_mecenat));
                // The count passed to the gift menu is the owned count plus one, so 4 owned
                // magazines become 5; unlockGiftMenu adds 5 more for subscribers.
                ++purchases_count;

                unlockGiftMenu();
                try {
                    if(Game.Instance!=null && DBUtil.isOnline(Game.Instance))
                        Toast.makeText(Game.Instance, Game.r.getString(R.string.connect_done), Toast.LENGTH_SHORT).show();
                } catch (Exception ignored){

                }
                Game.mMagazineUI.mShopView.IAPReceived = true;
            }
        }
    };
    /**
     * Written by the inventory listener and then by the gift-menu thread that listener starts.
     */
    int purchases_count;

    /**
     * Sets Game's subscription flag and time, with the time forced to 0 when not subscribed. It
     * then saves an encrypted "1,"/"0," plus the current millis under "stime", using commit so the
     * write is synchronous.
     */
    private void setSubscribe(boolean value, long purchaseTime) {
        Game.HAS_SUBSCRIBE_80 = value;
        Game.SUBSCRIBE_TIME = value ? purchaseTime : 0;

        SharedPreferences.Editor ed = Game.pref.edit();
        ed.putString("stime", DBUtil.encrypt((value?"1,":"0,") + System.currentTimeMillis()));
        ed.commit();
    }


    /**
     * On a background thread: adds 5 for subscribers, asks the server with a 5000 timeout and
     * passes a reply of 1 to 9 characters to parseInt. The gift menu then receives the count minus
     * that number, floored at 0. Example: 7 and subscribed gives 12; reply "10" gives 2.
     */
    private void unlockGiftMenu() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                if(Game.HAS_SUBSCRIBE_80)
                    purchases_count += 5;
                String s = DBUtil.serverRequestTimout(new String[]{
                                "e",
                                "b",
                                "i",
                                "v",
                                "d"
                        },
                        new String[]{
                                "bs",
                                "2",
                                "0",
                                "0",
                                Game.getHash()
                        }, 5000, Game.Instance, null, 3);

                if (s != null && s.length() > 0 && s.length() < 10) {
                    int countForView = purchases_count - Integer.parseInt(s);
                    if(countForView<0) countForView = 0;
                    if (Game.mMagazineUI != null && Game.mMagazineUI.mShopView != null)
                        Game.mMagazineUI.mShopView.updateGiftMenu(countForView);
                }
            }
        }, "Unlock Gift Thread").start();
    }

    /**
     * Does nothing once the helper reports setup done. On success it queries inventory with the
     * five fixed product IDs as the first list and an empty second list. syncIAPDone is set and
     * the wait indicator hidden right after the async query starts, before inventory arrives;
     * IAPReceived is set later by the listener.
     */
    public void setup() {
        if(!mHelper.mSetupDone)
        mHelper.startSetup(
                new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            Game.mMagazineUI.mShopView.syncIAPDone = true;
                            ShopView.toolwaitHide();
                            return;
                        }

                        try {
                            List<String> purchases = new ArrayList<String>();
                            ArrayList<String> skuList = new ArrayList<String>();
                            purchases.add(SKU_SUBSCRIBE_80);
                            purchases.add(SKU_SUBSCRIBE_120);
                            purchases.add(SKU_50_COINS);
                            purchases.add(SKU_HINT);
                            purchases.add(SKU_HINT_100);
                            mHelper.queryInventoryAsync(true, purchases, skuList, mGotInventoryListener);
                            Game.mMagazineUI.mShopView.syncIAPDone = true;
                            ShopView.toolwaitHide();
                        } catch (Exception e){

                        }
                    }
                });
    }


	/**
	 * The magazine's decimal id is the product ID; any exception is swallowed after printing an
	 * empty line.
	 */
	public void buyMagazine(MagazineInfo mi){
        try {
            this.last_request = ""+mi.id;
			mHelper.launchPurchaseFlow(Game.Instance, last_request, RC_REQUEST, mPurchaseFinishedListener);
        } catch(Exception e){
            System.out.println();
        }
	}

    /**
     * The toast only warns when 30 more would pass the maximum; the purchase still launches, and
     * purchaseHintsProcess caps the total. Example: with 90 hints and a maximum of 100, the toast
     * shows and the result is 100.
     */
    public void buy30Hints() {
        try {
            if(Game.getHintsCount()+30 > Game.getMaxHintsCount())
                Game.Instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Game.Instance, Game.r.getString(R.string.max_hints_reached), Toast.LENGTH_SHORT).show();
                    }
                });

            last_request = SKU_HINT;
            mHelper.launchPurchaseFlow(Game.Instance, SKU_HINT, RC_REQUEST,
                    mPurchaseFinishedListener);
        } catch(Exception e){
        }
    }

    /**
     * Same flow as buy30Hints, with the 100-hint product ID and a check for 100 more hints.
     */
    public void buy100Hints() {

        try {
            if(Game.getHintsCount()+100 > Game.getMaxHintsCount())
                Game.Instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Game.Instance, Game.r.getString(R.string.max_hints_reached), Toast.LENGTH_SHORT).show();
                    }
                });

            last_request = SKU_HINT_100;
            mHelper.launchPurchaseFlow(Game.Instance, SKU_HINT_100, RC_REQUEST,
                    mPurchaseFinishedListener);
        } catch(Exception e){
        }
    }

    public void buy50Coins() {

        try {
            last_request = SKU_50_COINS;
            mHelper.launchPurchaseFlow(Game.Instance, SKU_50_COINS, RC_REQUEST,
                    mPurchaseFinishedListener);
        } catch(Exception e){

        }
    }

    /**
     * Only the 120 tier is launched here; the 80 tier is still recognized by the inventory and
     * purchase listeners.
     */
    public void buySubscribe() {
        try {
            last_request = SKU_SUBSCRIBE_120;
            mHelper.launchSubscriptionPurchaseFlow(Game.Instance, SKU_SUBSCRIBE_120, RC_REQUEST,
                    mPurchaseFinishedListener);
        } catch ( Exception e) {

        }
    }

    /**
     * The new total is the current count plus count, capped at the maximum. It is stored encrypted
     * under "zhint" with a random suffix from 0 to 99. The method then redraws the keyboard, shows
     * a toast on the UI thread and saves to the cloud. Finally it posts the hash, the new total
     * and the bought count to the server on a background thread.
     */
    public void purchaseHintsProcess(int count) {
        SharedPreferences.Editor e = Game.pref.edit();
        int nhints = Game.getHintsCount() + count;
        if(nhints > Game.getMaxHintsCount())
            nhints = Game.getMaxHintsCount();
        e.putString("zhint", DBUtil.encrypt(nhints +","+ (int)(Math.random()*100)));
        e.apply();

        if(Game.mKeyboard != null) Game.mKeyboard.redraw();

        final int _nhints = nhints;
        Game.Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Game.Instance, String.format(Game.r.getString(R.string.you_have_hints), "" + _nhints), Toast.LENGTH_SHORT).show();
            }
        });

        CloudSaver.saveMagazine(null);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String myPassword = DBUtil.encrypt(Game.getHash() + "," + _nhints+","+count);
                DBUtil.serverRequest(
                        new String[]{"e", "d"},
                        new String[]{"phints", myPassword},
                        Game.Instance);
            }
        } , "Post hints count thread").start();
    }
}
