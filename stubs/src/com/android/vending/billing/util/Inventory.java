/*
 * Stand-in for the Google Play billing helper's Inventory: the owned, unconsumed purchases by sku.
 * Not Google's code; written for this project from the SDK's calls.
 */
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
