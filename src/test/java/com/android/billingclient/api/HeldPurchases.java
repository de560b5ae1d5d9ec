package com.android.billingclient.api;

/** For tests alone: puts purchases in the billing stand-in's store, or empties it. */
public class HeldPurchases {

    public static void hold(Purchase purchase) {
        BillingClient.held.add(purchase);
    }

    public static void clear() {
        BillingClient.held.clear();
    }
}
