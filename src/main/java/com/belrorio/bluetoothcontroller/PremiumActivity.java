/*
 * Shows the user's premium status and sells one in-app product through the Google Play Billing
 * Library. onCreate reads a title and message from the intent extras and paints the views from the
 * stored premium flag. It then builds the billing client and connects. On a successful connection
 * it fetches the product's details, shows the price, then lists owned purchases, rewrites the
 * stored flag and repaints. Tapping the premium panel opens Play's purchase flow. Its result comes
 * back through onPurchasesUpdated, which acknowledges the purchase, stores the flag and repaints.
 * Every billing call goes through executeBillingRequest, which reconnects first whenever the
 * shared connected flag is false.
 */
package com.belrorio.bluetoothcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.bluetoothcontroller.util.Globals;

import java.util.ArrayList;
import java.util.List;

public class PremiumActivity extends Activity implements
        PurchasesUpdatedListener, BillingDynamics, View.OnClickListener, ActivityDynamics {

    public static final String TAG = "PremiumActivity";

    /**
     * Set in onCreate; getBackgroundResource and getImageResource read it, so they only work after
     * onCreate has run.
     */
    Resources res;
    private Activity activity;

    /**
     * Stay null when the launching intent has no extras; the empty-string defaults apply only when
     * a bundle exists.
     */
    String premiumTitle, premiumMessage;

    ImageView iPremiumHeader;
    TextView tPremiumTitle, tPremiumDetail;
    TextView tPremiumMessage;

    View vPremium;

    ImageView iPremiumControl;
    TextView tPremiumControlTitle, tPremiumControlDetail;
    TextView tPremiumControlMessage;
    TextView tPremiumControlAction;

    /**
     * Created in initBillingClient and reset to null by endBillingConnection when the client was
     * ready.
     */
    private BillingClient mBillingClient;

    /**
     * True only after setup returns OK and false after a disconnect; executeBillingRequest reads
     * it to choose between running a request now or reconnecting first.
     */
    private boolean mIsBillingServiceConnected;
    /**
     * Last successful product-details result; initiatePurchaseFlow shows a toast and closes the
     * screen while this is null or empty.
     */
    private List<SkuDetails> mSkuDetailsList;

    /**
     * Passed by handlePurchase to acknowledgePurchase; its callback does nothing with the result.
     */
    private AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) { }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_premium);
        activity = this;

        res = getResources();
        // Views must be looked up before refreshViews, which dereferences every view field.
        initViews();
        Intent intent = getIntent();
        if(intent != null) {
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                premiumTitle = bundle.getString("PREMIUM_TITLE", "");
                premiumMessage = bundle.getString("PREMIUM_MESSAGE", "");
            }
        }
        // First paint uses the locally stored flag, so the screen shows the last known state
        // before Play answers.
        refreshViews(Globals.isPremiumUser(activity));
        initBillingClient();
    }

    @Override
    public void initBillingClient() {
        // setListener(this) routes every purchase result to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        startBillingConnection(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setup successful. Querying inventory.");
                getBillingProducts();
            }
        });
    }

    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {
        // Connecting is asynchronous. The runnable runs later, and only when setup reports OK; for
        // any other code nothing is run and the connected flag is left unchanged.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;
                    if(executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeBillingRequest reconnect before running
                // its request.
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void executeBillingRequest(Runnable runnable) {
        // When connected, the request runs at once on the caller's thread. Otherwise it becomes
        // the success callback of a new connection and is dropped if that setup fails.
        if (mIsBillingServiceConnected) {
            runnable.run();
        } else {
            startBillingConnection(runnable);
        }
    }

    @Override
    public void getBillingProducts() {

        List<String> skuList = new ArrayList<>();
        // Only the premium product ID is queried.
        skuList.add("com.belrorio.bluetoothcontroller.inapp.premium");

        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList);
    }

    @Override
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);

                // Runs only after the request reaches Play. On OK with a non-null list it stores
                // the details, writes the price onto the action view and goes on to check
                // purchases. On any other response nothing changes, and the screen keeps the
                // stored flag.
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(
                            BillingResult billingResult,
                            List<SkuDetails> skuDetailsList) {

                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && skuDetailsList != null) {

                            // Replaces any earlier list, so the purchase flow always uses the
                            // newest details.
                            mSkuDetailsList = skuDetailsList;
                            for (SkuDetails skuDetails : skuDetailsList) {
                                String sku = skuDetails.getSku();
                                String price = skuDetails.getPrice();
                                // getPrice returns Play's formatted price string, which is shown
                                // as it is.
                                if ("com.belrorio.bluetoothcontroller.inapp.premium".equals(sku)) {
                                    tPremiumControlAction.setText(price);
                                } else if ("android.test.purchased".equals(sku)) {
                                    // Test
                                }
                            }

                            // Purchases are checked only after details succeed. For example, if
                            // the device is offline when the screen opens, the details query fails
                            // and the stored flag is never rewritten on this path.
                            queryPurchases(itemType);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void queryPurchases(final String itemType) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {

                // Notice that we're query for purchases for either in-app or subscriptions.
                List<Purchase> purchasesList = mBillingClient.queryPurchases(itemType).getPurchasesList();
                // A null list leaves the stored flag untouched, but the views are still repainted
                // from it below.
                if (purchasesList != null) {

                    // Reset the premium flag before checking the purchases
                    Globals.savePreferences("com.belrorio.bluetoothcontroller.inapp.premium", false,
                            BillingClient.SkuType.INAPP, activity);

                    // Check each purchase
                    for (Purchase purchase : purchasesList) {
                        String sku = purchase.getSku();
                        int purchaseState = purchase.getPurchaseState();

                        // The flag ends true only if a premium purchase is in the PURCHASED state.
                        // A PENDING premium purchase writes false, so the user stays non-premium
                        // until it completes.
                        if ("com.belrorio.bluetoothcontroller.inapp.premium".equals(sku)) {
                            // They have the premium in-app (non-consumable item).
                            // Update the appropriate preference.
                            Globals.savePreferences("com.belrorio.bluetoothcontroller.inapp.premium",
                                    purchaseState == Purchase.PurchaseState.PURCHASED ? true : false,
                                    BillingClient.SkuType.INAPP, activity);
                        } else if ("android.test.purchased".equals(sku)) {
                            // Test
                        }
                    }
                }
                // Runs whether or not the list was null, so the screen always matches the stored
                // flag after the check.
                refreshViews(Globals.isPremiumUser(activity));
            }
        });
    }

    @Override
    public void initiatePurchaseFlow(final String sku) {

        // Without product details no BillingFlowParams can be built. For example, a failed query
        // at startup leaves the list null, so a tap shows the not-online message and closes the
        // screen.
        if ((mSkuDetailsList == null) || (mSkuDetailsList.isEmpty())) {
            Globals.showToastMessage(res.getString(R.string.not_online), activity);
            finish();
            return;
        }

        executeBillingRequest(new Runnable() {
            @Override
            public void run() {

                // Find the details of the requested SKU.
                SkuDetails skuDetails = null;
                // Linear search for the entry whose product ID equals the requested one; the first
                // match wins.
                for(SkuDetails details : mSkuDetailsList) {
                    if(sku.equals(details.getSku())) {
                        skuDetails = details;
                        break;
                    }
                }
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();

                // Opens Play's purchase screen over this activity. The outcome is not returned
                // here; it arrives later in onPurchasesUpdated.
                mBillingClient.launchBillingFlow(activity, flowParams);
            }
        });
    }

    @Override
    public void handlePurchase(Purchase purchase) {
        // Pending and other states are ignored here, so the flag and the views stay as they were.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Grant entitlement to the user.

            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                acknowledgePurchase(purchase.getPurchaseToken(), mAcknowledgePurchaseResponseListener);
            }

            String sku = purchase.getSku();
            if("com.belrorio.bluetoothcontroller.inapp.premium".equals(sku)) {
                // The flag is set at once, without waiting for the asynchronous acknowledgement,
                // whose outcome is ignored.
                Globals.savePreferences("com.belrorio.bluetoothcontroller.inapp.premium", true,
                        BillingClient.SkuType.INAPP, activity);
            } else if("android.test.purchased".equals(sku)) {
                // Test
            }
            refreshViews(Globals.isPremiumUser(activity));
            Globals.showToastMessage(res.getString(R.string.inapp_thanks), activity);
        }
    }

    @Override
    public void consumePurchase(final String purchaseToken) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

                mBillingClient.consumeAsync(consumeParams, null);
            }
        });
    }

    @Override
    public void acknowledgePurchase(final String purchaseToken,
            final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        acknowledgePurchaseResponseListener);
            }
        });
    }

    @Override
    public void endBillingConnection() {
        // When the client is not ready, it is neither ended nor cleared.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    @Override
    public void onPurchasesUpdated(
            BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // Cancelled or failed responses, and OK with a null list, change nothing on screen.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                Log.i(TAG, "Purchased SKU: " + purchase.getSku());
                handlePurchase(purchase);
            }
        }
    }

    /**
     * vPremium is the only view given a click handler; its clicks are routed to onClick.
     */
    private void initViews() {

        iPremiumHeader = findViewById(R.id.iPremiumHeader);

        tPremiumTitle = findViewById(R.id.tPremiumTitle);
        tPremiumDetail = findViewById(R.id.tPremiumDetail);

        tPremiumMessage = findViewById(R.id.tPremiumMessage);

        vPremium = findViewById(R.id.vPremium);
        vPremium.setOnClickListener(this);

        iPremiumControl = findViewById(R.id.iPremiumControl);

        tPremiumControlTitle = findViewById(R.id.tPremiumControlTitle);
        tPremiumControlDetail = findViewById(R.id.tPremiumControlDetail);

        tPremiumControlMessage = findViewById(R.id.tPremiumControlMessage);
        tPremiumControlAction = findViewById(R.id.tPremiumControlAction);
    }

    private void refreshViews(boolean isPremium) {

        // Icon names are resolved at runtime from the mipmap folder by getImageResource.
        iPremiumHeader.setImageResource(getImageResource(activity, isPremium,
                "ic_verified_user_black_48dp", "ic_lock_black_48dp"));

        if(isPremium) {
            tPremiumTitle.setText(res.getString(R.string.premium_user));
            tPremiumDetail.setText(res.getString(R.string.premium_benefits));
        } else {
            // The non-premium title comes from the caller's PREMIUM_TITLE extra.
            tPremiumTitle.setText(premiumTitle);
            tPremiumDetail.setText(
                    res.getString(R.string.go_premium_detail)
                            .replace("#APP_NAME#", res.getString(R.string.app_name))
                            .replace("#PREMIUM_BENEFITS#", res.getString(R.string.premium_benefits)));
        }

        tPremiumMessage.setText(premiumMessage);
        // The caller's message is hidden once the user is premium.
        tPremiumMessage.setVisibility(isPremium ? View.GONE : View.VISIBLE);

        vPremium.setBackgroundResource(getBackgroundResource(activity, isPremium,
                "green_500_standard_drawable", "blue_500_standard_drawable"));

        iPremiumControl.setImageResource(getImageResource(activity, isPremium,
                "ic_check_circle_white_18dp", "ic_verified_user_white_18dp"));

        if(isPremium) {
            tPremiumControlMessage.setText(res.getString(R.string.thank_you_premium_upgrade));
            tPremiumControlDetail.setText(res.getString(R.string.unlimited_access_premium_features));
        } else {
            tPremiumControlMessage.setText(res.getString(R.string.go_premium_one_purchase_detail));
            tPremiumControlDetail.setText(res.getString(R.string.go_premium_one_purchase_note));
        }

        // The title and the price on the action view are shown only to non-premium users.
        tPremiumControlTitle.setVisibility(isPremium ? View.GONE : View.VISIBLE);
        tPremiumControlAction.setVisibility(isPremium ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the billing connection when the screen is destroyed.
        releaseResources();
    }

    @Override
    public void onClick(View view) {
        // Only the premium panel is handled; clicks from other views fall through the switch.
        switch (view.getId()) {
            case R.id.vPremium :
                // Decides from the locally stored flag, not from a fresh query to Play.
                if(!Globals.isPremiumUser(activity)) {
                    initiatePurchaseFlow("com.belrorio.bluetoothcontroller.inapp.premium");
                } else {
                    Globals.showToastMessage(Globals.getStringFromResources(R.string
                                    .you_are_already_a_premium_user, activity),
                            activity);
                }
                break;
        }
    }

    @Override
    public void releaseResources() {
        endBillingConnection();
    }

    /**
     * getIdentifier returns 0 when no drawable with that name exists, and 0 is also returned if
     * the lookup throws. setBackgroundResource(0) then leaves the view with no background.
     */
    public int getBackgroundResource(Context context, boolean condition,
                                     String trueResource, String alternativeResource) {
        int id = 0;
        try {
            String value = condition ? trueResource : alternativeResource;
            // Looks up the name among drawables, unlike getImageResource, which searches mipmaps.
            id = res.getIdentifier(value, "drawable", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public int getImageResource(Context context, boolean condition,
                                String trueResource, String alternativeResource) {
        int id = 0;
        try {
            String value = condition ? trueResource : alternativeResource;
            // Same lookup as getBackgroundResource but for mipmap names, also yielding 0 when
            // nothing matches.
            id = res.getIdentifier(value, "mipmap", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }
}
