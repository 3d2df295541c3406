/*
 * Stand-in for the Myket billing client's IabHelper, which no registry serves; the billing service
 * is not rebuilt. It answers unpaid and at once: setup succeeds, the store holds no purchase, a
 * purchase flow ends as if the user left the payment page (-1005), and consuming a purchase the
 * store does not hold fails. Its answers are package-private, so only the tests' helper in this
 * package can make it hold a paid purchase.
 */
package ir.myket.billingclient;

import android.app.Activity;
import android.content.Context;

import ir.myket.billingclient.util.IabResult;
import ir.myket.billingclient.util.Inventory;
import ir.myket.billingclient.util.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {
    static int setupResponse = 0;
    static int purchaseResponse = -1005;
    /** The purchases the store holds for this device, shared by every helper as the store is. */
    static final List<Purchase> owned = new CopyOnWriteArrayList<>();

    private final Context context;
    private boolean setupDone;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
    }

    public void enableDebugLogging(boolean enable, String tag) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        setupDone = setupResponse == 0;
        listener.onIabSetupFinished(new IabResult(setupResponse, setupDone ? "Setup successful." : "Billing service unavailable on device."));
    }

    public boolean subscriptionsSupported() {
        return setupDone;
    }

    public void dispose() {
        setupDone = false;
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory(new ArrayList<>(owned)));
    }

    public void launchPurchaseFlow(Activity act, String sku, OnIabPurchaseFinishedListener listener, String extraData) {
        for (Purchase held : owned) {
            if (held.getSku().equals(sku)) {
                listener.onIabPurchaseFinished(new IabResult(7, "Item already owned."), null);
                return;
            }
        }
        if (purchaseResponse != 0) {
            listener.onIabPurchaseFinished(new IabResult(purchaseResponse, "Purchase not paid."), null);
            return;
        }
        String token = UUID.randomUUID().toString();
        JSONObject json = new JSONObject(Map.of("orderId", "MKT." + token.substring(0, 8), "packageName", context.getPackageName(),
                "productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                "developerPayload", extraData, "purchaseToken", token));
        try {
            Purchase purchase = new Purchase("inapp", json.toString(), "");
            owned.add(purchase);
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        boolean held = owned.removeIf(p -> p.getToken().equals(purchase.getToken()));
        listener.onConsumeFinished(purchase, held ? new IabResult(0, "Successful consume of sku " + purchase.getSku())
                : new IabResult(8, "Item not owned."));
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
