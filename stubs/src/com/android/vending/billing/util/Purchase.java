/*
 * Stand-in for the Google Play billing helper's Purchase: the sku, the payload, the original
 * purchase JSON and its signature. Not Google's code; written for this project from the SDK's calls.
 */
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    String mSku;
    String mDeveloperPayload;
    int mPurchaseState;
    String mOriginalJson;
    String mSignature;

    public Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
        mPurchaseState = 0;
        try {
            mOriginalJson = new JSONObject().put("productId", sku).put("purchaseState", mPurchaseState)
                    .put("developerPayload", developerPayload)
                    .put("purchaseTime", System.currentTimeMillis()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // No Play key signs here: the signature only marks where one would be.
        mSignature = "stand-in";
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
