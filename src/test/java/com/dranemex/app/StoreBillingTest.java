package com.dranemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ir.myket.billingclient.StoreAnswers;
import ir.myket.billingclient.util.Purchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreBillingTest {
    private WebLayer web;

    @Before
    public void startApp() {
        // The reset must come first and on every test, because the owned list is shared by every
        // helper; a "gold" bought in an earlier test would otherwise make the next purchase of
        // "gold" reject as already owned.
        StoreAnswers.unpaid();
        web = new WebLayer();
    }

    /**
     * Asserts success before reading data, and puts the whole answer in the failure message so a
     * reject shows its code.
     */
    private JSONObject resolved(String method, String options) throws Exception {
        JSONObject answer = web.call(method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    private String rejectCode(String method, String options) throws Exception {
        JSONObject answer = web.call(method, options);
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    /**
     * Makes the next purchase flow paid, then sends the sku padded with spaces; tests expect
     * "gold" back, so every paid purchase also checks that the plugin trims the sku.
     */
    private JSONObject paidPurchase(String method, String sku) throws Exception {
        StoreAnswers.purchase(0);
        return resolved(method, "{\"sku\":\" " + sku + " \",\"payload\":\"user-7\"}");
    }

    /**
     * A consume that matches nothing still resolves, so callers read the consumed flag rather than
     * expect a reject.
     */
    private boolean consumed(String options) throws Exception {
        return resolved("consumePurchase", options).getBoolean("consumed");
    }

    @Test
    public void checkTrialSubscriptionAnswersWithoutTheStore() throws Exception {
        // Setup code 3 would make connect reject, so a resolve here shows the trial check never
        // reaches the store.
        StoreAnswers.setup(3);
        JSONObject trial = resolved("checkTrialSubscription", "{}");
        assertEquals(10, trial.getInt("trialPeriodDays"));
        assertTrue(trial.getBoolean("serverManaged"));
    }

    @Test
    public void connectSetsUpTheStore() throws Exception {
        JSONObject connected = resolved("connect", "{}");
        assertTrue(connected.getBoolean("connected"));
        assertTrue(connected.getBoolean("subscriptionsSupported"));
    }

    @Test
    public void setupFailureRejectsAndTheNextCallBuildsAFreshClient() throws Exception {
        StoreAnswers.setup(3);
        assertEquals("STORE_CONNECTION_FAILED", rejectCode("connect", "{}"));
        // Purchase rejects with the connection code too, so it connects before launching the flow.
        assertEquals("STORE_CONNECTION_FAILED", rejectCode("purchase", "{\"sku\":\"gold\"}"));
        // With setup now answering 0, connect succeeds on the same activity, so the failed setup
        // is not kept.
        StoreAnswers.setup(0);
        assertTrue(resolved("connect", "{}").getBoolean("connected"));
    }

    @Test
    public void querySubscriptionsRestoresOwnedPurchases() throws Exception {
        JSONObject bought = paidPurchase("purchase", "gold");
        web.restart();
        JSONObject restored = resolved("querySubscriptions", "{}").getJSONArray("subscriptions").getJSONObject(0);
        assertEquals("gold", restored.getString("sku"));
        assertEquals(bought.getString("purchaseToken"), restored.getString("purchaseToken"));
        assertEquals("user-7", restored.getString("payload"));
        assertEquals(bought.getString("originalJson"), restored.getString("originalJson"));
        // The restore cached it by token, so the token alone consumes it.
        assertTrue(consumed("{\"purchaseToken\":\"" + restored.getString("purchaseToken") + "\"}"));
    }

    @Test
    public void purchaseResolvesThePaidPurchase() throws Exception {
        JSONObject bought = paidPurchase("purchase", "gold");
        assertEquals("gold", bought.getString("sku"));
        assertEquals("com.dranemex.app", bought.getString("packageName"));
        assertEquals("user-7", bought.getString("payload"));
        assertFalse(bought.getString("purchaseToken").isEmpty());
    }

    @Test
    public void subscribeResolvesThePaidSubscription() throws Exception {
        assertEquals("vip", paidPurchase("subscribe", "vip").getString("sku"));
    }

    @Test
    public void emptySkuIsRejectedOnPurchaseAndSubscribe() throws Exception {
        assertEquals("INVALID_SKU", rejectCode("purchase", "{\"sku\":\"  \"}"));
        // Both a whitespace-only sku and a missing sku count as empty.
        assertEquals("INVALID_SKU", rejectCode("subscribe", "{}"));
    }

    @Test
    public void storeAnswersMapToRejectCodes() throws Exception {
        // After unpaid() the purchase answer is -1005, so this rejects as canceled. Code 1 maps to
        // the same reject code.
        assertEquals("USER_CANCELED", rejectCode("purchase", "{\"sku\":\"gold\"}"));
        StoreAnswers.purchase(1);
        assertEquals("USER_CANCELED", rejectCode("purchase", "{\"sku\":\"gold\"}"));
        // Code 6 maps to PURCHASE_FAILED, and the store's message reaches JavaScript unchanged.
        StoreAnswers.purchase(6);
        JSONObject failed = web.call("subscribe", "{\"sku\":\"gold\"}").getJSONObject("error");
        assertEquals("PURCHASE_FAILED", failed.getString("code"));
        assertEquals("Purchase not paid.", failed.getString("message"));
        paidPurchase("purchase", "gold");
        assertEquals("ITEM_ALREADY_OWNED", rejectCode("purchase", "{\"sku\":\"gold\"}"));
    }

    @Test
    public void consumePurchaseFallsBackToOriginalJson() throws Exception {
        JSONObject bought = paidPurchase("purchase", "gold");
        // After the restart the token alone finds nothing, so only the originalJson lets the
        // plugin rebuild the purchase to consume.
        web.restart();
        assertTrue(consumed(new JSONObject().put("purchaseToken", bought.getString("purchaseToken"))
                .put("originalJson", bought.getString("originalJson")).put("signature", "").toString()));
    }

    @Test
    public void consumeResolvesFalseOnAMissOrBadJson() throws Exception {
        assertFalse(consumed("{\"purchaseToken\":\"unknown\"}"));
        // Text that is not JSON resolves false instead of rejecting.
        assertFalse(consumed("{\"purchaseToken\":\"unknown\",\"originalJson\":\"not json\"}"));
        // The JSON parses, but the store holds no purchase with token t; its consume fails with
        // code 8, which resolves false.
        assertFalse(consumed("{\"originalJson\":\"{\\\"productId\\\":\\\"gold\\\",\\\"purchaseToken\\\":\\\"t\\\"}\"}"));
    }

    @Test
    public void successfulConsumeDropsTheCachedPurchase() throws Exception {
        JSONObject bought = paidPurchase("purchase", "gold");
        String byToken = "{\"purchaseToken\":\"" + bought.getString("purchaseToken") + "\"}";
        assertTrue(consumed(byToken));
        // The store holds the purchase again, so a second consume fails only because the first one
        // dropped it from the plugin's cache.
        StoreAnswers.own(new Purchase("inapp", bought.getString("originalJson"), ""));
        assertFalse(consumed(byToken));
    }

    @Test
    public void getStoreInfoGivesThePackageName() throws Exception {
        JSONObject info = resolved("getStoreInfo", "{}");
        assertEquals("com.dranemex.app", info.getString("packageName"));
        assertTrue(info.getBoolean("billingSupported"));
    }

    @Test
    public void teardownDropsTheAdapterAndTheNextCallConnectsAgain() throws Exception {
        JSONObject bought = paidPurchase("purchase", "gold");
        web.restart();
        // A fresh adapter has an empty cache, so the token alone finds nothing.
        assertFalse(consumed("{\"purchaseToken\":\"" + bought.getString("purchaseToken") + "\"}"));
        // The fresh adapter connects again on demand after the teardown.
        assertTrue(resolved("connect", "{}").getBoolean("connected"));
    }
}
