/*
 * Stand-in for the Google Play billing helper (IabHelper). There is no Play Store here: setup
 * succeeds, nothing is owned and every purchase ends unpaid (user cancelled). Only a test's own
 * call to markNextPurchasePaid or addOwnedPurchase changes that. Results are posted to the main
 * thread, as the real helper delivers them. Not Google's code; written for this project from the
 * SDK's calls.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /** Owned, unconsumed purchases; shared like the Play Store's record of one user. */
    static final Inventory sOwned = new Inventory();
    static boolean sNextPurchasePaid;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    boolean mDebugLog;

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

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** For tests only: the next purchase is paid. */
    public static void markNextPurchasePaid() {
        sNextPurchasePaid = true;
    }

    /** For tests only: an owned, unconsumed item. */
    public static void addOwnedPurchase(Purchase purchase) {
        sOwned.mPurchaseMap.put(purchase.getSku(), purchase);
    }

    /** For tests only: nothing owned, the next purchase unpaid. */
    public static void reset() {
        sOwned.mPurchaseMap.clear();
        sNextPurchasePaid = false;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        final Inventory inv = new Inventory();
        inv.mPurchaseMap.putAll(sOwned.mPurchaseMap);
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        final Purchase purchase = sNextPurchasePaid ? new Purchase(sku, extraData) : null;
        sNextPurchasePaid = false;
        if (purchase != null) {
            sOwned.mPurchaseMap.put(sku, purchase);
        }
        post(new Runnable() {
            public void run() {
                if (purchase == null) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        final boolean owned = sOwned.mPurchaseMap.remove(purchase.getSku()) != null;
        post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, owned
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(8, "Item not owned: " + purchase.getSku()));
            }
        });
    }

    /** The stand-in has no purchase screen whose result would come back here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void post(Runnable r) {
        if (mDebugLog) {
            Log.d("IabHelper", "stand-in call");
        }
        mHandler.post(r);
    }
}
