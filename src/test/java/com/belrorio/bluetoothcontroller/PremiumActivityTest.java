/*
 * Robolectric tests of PremiumActivity, run against the in-process billing stub, whose static
 * purchase store and catalog file decide what the screen sees. Each test seeds the store through
 * HeldPurchases and may point the billing.catalog system property at its own catalog. It then
 * opens the activity with title and message extras. Assertions read the activity's views, the
 * premium flag that Globals keeps in the inapp preferences, the latest toast and the billing log.
 * The @Before step resets the store and the property, since both outlive a single test.
 */
package com.belrorio.bluetoothcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.HeldPurchases;
import com.android.billingclient.api.Purchase;
import com.belrorio.bluetoothcontroller.util.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    private static final String PREMIUM = "com.belrorio.bluetoothcontroller.inapp.premium";

    /**
     * The held list is static, so without this a purchase from one test would make the next one
     * premium; clearing the property makes the stub read its default catalog file.
     */
    @Before
    public void emptyStoreWithDefaultCatalog() {
        HeldPurchases.clear();
        System.clearProperty("billing.catalog");
    }

    /**
     * setup() takes the activity through create, start and resume, so whatever it does on opening
     * has run when this returns; the extras supply the texts asserted as title and message.
     */
    private static ActivityController<PremiumActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PremiumActivity.class)
                .putExtra("PREMIUM_TITLE", "Go premium")
                .putExtra("PREMIUM_MESSAGE", "Premium has no ads");
        return Robolectric.buildActivity(PremiumActivity.class, intent).setup();
    }

    private static Purchase holdPremium() {
        // The token must match the one consumePurchase is given below, because the stub finds
        // purchases by token when acknowledging or consuming.
        Purchase purchase = new Purchase(PREMIUM, "token", Purchase.PurchaseState.PURCHASED);
        HeldPurchases.hold(purchase);
        return purchase;
    }

    private static int resourceOf(Drawable drawable) {
        // Robolectric records the resource id a drawable was loaded from, which lets the tests
        // compare icons and backgrounds with R ids.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void notPremiumShowsTheOfferWithTheCatalogPrice() {
        PremiumActivity activity = open().get();
        assertEquals("Go premium", text(activity.tPremiumTitle));
        assertEquals("Upgrade Bluetooth Controller to premium: No ads and all premium features.",
                text(activity.tPremiumDetail));
        assertEquals("Premium has no ads", text(activity.tPremiumMessage));
        assertEquals(View.VISIBLE, activity.tPremiumMessage.getVisibility());
        assertEquals(R.mipmap.ic_lock_black_48dp, resourceOf(activity.iPremiumHeader.getDrawable()));
        assertEquals(R.drawable.blue_500_standard_drawable, resourceOf(activity.vPremium.getBackground()));
        assertEquals(activity.getString(R.string.go_premium_one_purchase_detail),
                text(activity.tPremiumControlMessage));
        assertEquals(View.VISIBLE, activity.tPremiumControlTitle.getVisibility());
        // The price comes from the stub catalog: with the property cleared, the default catalog
        // file is expected to list the premium sku at $2.99.
        assertEquals("$2.99", text(activity.tPremiumControlAction));
        assertEquals(View.VISIBLE, activity.tPremiumControlAction.getVisibility());
    }

    @Test
    public void heldPurchaseStoresTheFlagAndShowsPremium() {
        holdPremium();
        PremiumActivity activity = open().get();
        assertTrue(Globals.isPremiumUser(activity));
        assertEquals(activity.getString(R.string.premium_user), text(activity.tPremiumTitle));
        assertEquals(activity.getString(R.string.premium_benefits), text(activity.tPremiumDetail));
        assertEquals(View.GONE, activity.tPremiumMessage.getVisibility());
        assertEquals(R.mipmap.ic_verified_user_black_48dp, resourceOf(activity.iPremiumHeader.getDrawable()));
        assertEquals(R.drawable.green_500_standard_drawable, resourceOf(activity.vPremium.getBackground()));
        assertEquals(activity.getString(R.string.thank_you_premium_upgrade),
                text(activity.tPremiumControlMessage));
        assertEquals(View.GONE, activity.tPremiumControlTitle.getVisibility());
        assertEquals(View.GONE, activity.tPremiumControlAction.getVisibility());
    }

    @Test
    public void flagWithoutHeldPurchaseIsCleared() {
        // The flag is set while no purchase is held, so the store contradicts it and the activity
        // is expected to reset it to false.
        Globals.savePreferences(PREMIUM, true, BillingClient.SkuType.INAPP, RuntimeEnvironment.getApplication());
        PremiumActivity activity = open().get();
        assertFalse(Globals.isPremiumUser(activity));
        assertEquals("Go premium", text(activity.tPremiumTitle));
    }

    @Test
    public void tapWhilePremiumSaysSo() {
        holdPremium();
        PremiumActivity activity = open().get();
        activity.vPremium.performClick();
        assertEquals(activity.getString(R.string.you_are_already_a_premium_user), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapWhileNotPremiumSendsTheProductToTheStoreWhichIsNotPaid() {
        PremiumActivity activity = open().get();
        activity.vPremium.performClick();
        // The stub's launchBillingFlow logs this line and then reports USER_CANCELED with no
        // purchases, so the flag stays off and the screen stays open.
        assertTrue(ShadowLog.getLogsForTag("BillingClient").stream()
                .anyMatch(log -> log.msg.equals("Billing flow for " + PREMIUM + ": the user does not pay")));
        assertFalse(Globals.isPremiumUser(activity));
        assertFalse(activity.isFinishing());
        assertEquals("Go premium", text(activity.tPremiumTitle));
    }

    @Test
    public void catalogWithoutTheProductShowsNoPriceAndTapCloses() throws Exception {
        File catalog = File.createTempFile("catalog", ".properties");
        catalog.deleteOnExit();
        // This catalog lists only another sku, so the query for the premium sku returns an empty
        // list: no price shows, and a tap brings the not_online toast and finishes the activity.
        Files.writeString(catalog.toPath(), "android.test.purchased=$0.99\n");
        System.setProperty("billing.catalog", catalog.getPath());
        PremiumActivity activity = open().get();
        assertEquals("", text(activity.tPremiumControlAction));
        activity.vPremium.performClick();
        assertEquals(activity.getString(R.string.not_online), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void completedPurchaseIsAcknowledgedAndCancelledOneIsNot() {
        // The purchase is held only after opening, so the screen starts as non-premium and any
        // change comes from onPurchasesUpdated alone; holding it still matters because the stub
        // acknowledges only tokens it holds.
        PremiumActivity activity = open().get();
        Purchase purchase = holdPremium();
        activity.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED),
                Collections.singletonList(purchase));
        assertFalse(purchase.isAcknowledged());
        assertFalse(Globals.isPremiumUser(activity));
        // A null toast text means that no toast was shown for the cancelled result.
        assertNull(ShadowToast.getTextOfLatestToast());

        activity.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase));
        assertTrue(purchase.isAcknowledged());
        assertTrue(Globals.isPremiumUser(activity));
        assertEquals(activity.getString(R.string.premium_user), text(activity.tPremiumTitle));
        assertEquals(activity.getString(R.string.inapp_thanks), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consumedPurchaseIsNoLongerFound() {
        holdPremium();
        PremiumActivity activity = open().get();
        // Consuming is expected to reach the stub's consumeAsync, which drops the purchase from
        // the store, so the next query finds nothing and the flag ends false.
        activity.consumePurchase("token");
        activity.queryPurchases(BillingClient.SkuType.INAPP);
        assertFalse(Globals.isPremiumUser(activity));
    }

    @Test
    public void closingEndsTheBillingConnection() throws Exception {
        ActivityController<PremiumActivity> controller = open();
        // The client field is read by reflection so the test can watch its ready state, which the
        // stub sets in startConnection and clears in endConnection.
        Field field = PremiumActivity.class.getDeclaredField("mBillingClient");
        field.setAccessible(true);
        BillingClient client = (BillingClient) field.get(controller.get());
        assertTrue(client.isReady());
        controller.destroy();
        assertFalse(client.isReady());
    }
}
