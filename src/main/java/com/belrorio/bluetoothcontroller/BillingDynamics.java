/*
 * Declares the billing steps a screen implements, from setting up and connecting the client
 * through product and purchase queries and the purchase flow, to consuming or acknowledging a
 * purchase by its token and ending the connection.
 */
package com.belrorio.bluetoothcontroller;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BillingDynamics {

    void initBillingClient();

    void startBillingConnection(Runnable executeOnSuccess);

    void executeBillingRequest(Runnable runnable);

    void getBillingProducts();

    void querySkuDetailsAsync(String itemType, List<String> skuList);

    void queryPurchases(String itemType);

    void initiatePurchaseFlow(String sku);

    void handlePurchase(Purchase purchase);

    void consumePurchase(String purchaseToken);

    void acknowledgePurchase(String purchaseToken,
            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener);

    void endBillingConnection();
}
