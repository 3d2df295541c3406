/*
 * Implements the billing bridge on top of the Myket IabHelper, turning each store answer into a
 * JSObject or an error code for the bridge callback. Connect, query, consume and both purchase
 * paths go through ensureConnected, which builds the helper on demand and runs the requested
 * action only after setup succeeds. Purchases returned by a purchase or an inventory query are
 * cached by token so a later consume can find them, and a successful consume drops the entry. Each
 * asynchronous call guards its callback with a fresh AtomicBoolean so the listener and the
 * exception handler can't both answer.
 */
package com.dranemex.app;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import ir.myket.billingclient.IabHelper;
import ir.myket.billingclient.util.IabResult;
import ir.myket.billingclient.util.Inventory;
import ir.myket.billingclient.util.Purchase;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class StoreBillingAdapter implements StoreBillingBridge {
    private final Context appContext;
    /**
     * Filled by the purchase and inventory listeners and read and pruned by the consume path; a
     * concurrent map, so listener writes and caller reads need no extra locking.
     */
    private final Map<String, Purchase> recentPurchasesByToken = new ConcurrentHashMap<>();
    private IabHelper iabHelper;
    /**
     * True only between a successful setup and the next disconnect or rebuild. It is volatile so a
     * value set inside the setup listener is seen by whichever thread calls ensureConnected next.
     */
    private volatile boolean isSetupComplete = false;

    public StoreBillingAdapter(Context appContext) {
        this.appContext = appContext;
    }

    @Override
    public void connect(Callback cb) {
        ensureConnected(() -> reportConnected(cb), cb);
    }

    @Override
    public void querySubscriptions(Callback cb) {
        ensureConnected(() -> queryInventory(cb), cb);
    }

    @Override
    public void subscribe(Activity activity, String sku, String payload, String dynamicPriceToken, Callback cb) {
        // Subscriptions go through the same in-app flow as one-time purchases.
        launchInAppFlow(activity, sku, payload, cb);
    }

    @Override
    public void purchase(Activity activity, String sku, String payload, String dynamicPriceToken, Callback cb) {
        launchInAppFlow(activity, sku, payload, cb);
    }

    @Override
    public void consumePurchase(String purchaseToken, String sku, String originalJson, String signature, Callback cb) {
        // Consume needs a set-up helper, so it waits for connection just like connect and query.
        ensureConnected(() -> consumePurchaseNow(cb, purchaseToken, originalJson, signature), cb);
    }

    @Override
    public void checkTrialSubscription(Callback callback) {
        // Answers at once from constant values with no store connection, so it succeeds even when
        // setup would fail.
        JSObject result = new JSObject();
        result.put("store", "myket");
        result.put("isAvailable", true);
        result.put("serverManaged", true);
        result.put("trialPeriodDays", 10);
        callback.onSuccess(result);
    }

    @Override
    public void disconnect() {
        // Cleared first so any later call sees no ready helper and rebuilds one instead of using
        // the disposed one.
        isSetupComplete = false;
        if (iabHelper != null) {
            try {
                // Dispose errors are swallowed so teardown always reaches the null assignment.
                iabHelper.dispose();
            } catch (Exception ignored) {
            }
            iabHelper = null;
        }
    }

    /**
     * Runs action at once when a set-up helper exists; otherwise it builds a new helper and defers
     * action to the setup listener. A setup failure, or a throw from startSetup, reports
     * STORE_CONNECTION_FAILED through cb, and action then never runs.
     */
    private void ensureConnected(Runnable action, Callback cb) {
        if (iabHelper != null && isSetupComplete) {
            action.run();
            return;
        }

        // A helper whose setup has not finished, failed or still pending, is disposed rather than
        // reused, so each attempt starts from a fresh helper.
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (Exception ignored) {
            }
            iabHelper = null;
            isSetupComplete = false;
        }

        iabHelper = new IabHelper(
            appContext,
            "YOUR_MYKET_RSA_PUBLIC_KEY"
        );
        iabHelper.enableDebugLogging(false, "DraneMexMyketIAB");

        // Shared by the setup listener and the catch below: whichever flips it first answers cb
        // and the other returns. So cb fires once even if startSetup calls back and then throws.
        AtomicBoolean completed = new AtomicBoolean(false);
        try {
            iabHelper.startSetup(result -> onSetupFinished(completed, action, cb, result));
        } catch (Exception e) {
            if (completed.compareAndSet(false, true)) {
                String message = e.getMessage() != null ? e.getMessage() : "خطا در راه‌اندازی پرداخت مایکت.";
                cb.onError("STORE_CONNECTION_FAILED", message);
            }
        }
    }

    private void reportConnected(Callback cb) {
        JSObject result = new JSObject();
        result.put("connected", true);
        result.put("store", "myket");
        // Reports false instead of throwing if the helper has been cleared.
        result.put("subscriptionsSupported", iabHelper != null && iabHelper.subscriptionsSupported());
        cb.onSuccess(result);
    }

    /**
     * Always resolves through onSuccess, with consumed true only for a non-null successful result;
     * a store failure shows up as consumed false, not as an error. The cache entry is removed only
     * on success, so a failed consume can be retried with the same token.
     */
    private void finishConsume(AtomicBoolean completed, String purchaseToken, Callback cb, Purchase purchase,
            IabResult result) {
        if (!completed.compareAndSet(false, true)) {
            return;
        }
        boolean consumed = result != null && result.isSuccess();
        if (consumed && purchaseToken != null) {
            recentPurchasesByToken.remove(purchaseToken);
        }
        JSObject out = new JSObject();
        out.put("consumed", consumed);
        out.put("store", "myket");
        cb.onSuccess(out);
    }

    /**
     * Looks up the purchase by token in the cache first, then rebuilds one from the caller's
     * originalJson and signature. If neither yields a purchase, it resolves with consumed false
     * without calling the store. Example: a token seen by an earlier querySubscriptions hits the
     * cache; after the adapter is recreated the cache starts empty, so only originalJson can help.
     */
    private void consumePurchaseNow(Callback cb, String purchaseToken, String originalJson, String signature) {
        if (iabHelper == null) {
            JSObject fallback = new JSObject();
            fallback.put("consumed", false);
            fallback.put("store", "myket");
            cb.onSuccess(fallback);
            return;
        }

        Purchase targetPurchase = null;
        if (purchaseToken != null && !purchaseToken.isEmpty()) {
            targetPurchase = recentPurchasesByToken.get(purchaseToken);
        }

        if (targetPurchase == null && originalJson != null && !originalJson.isEmpty()) {
            try {
                // A null signature becomes empty text, and JSON that the Purchase constructor
                // rejects leaves targetPurchase null.
                String safeSignature = signature != null ? signature : "";
                // The rebuilt purchase is always typed inapp, whatever its original type.
                targetPurchase = new Purchase("inapp", originalJson, safeSignature);
            } catch (Exception ignored) {
            }
        }

        if (targetPurchase == null) {
            JSObject out = new JSObject();
            out.put("consumed", false);
            out.put("store", "myket");
            cb.onSuccess(out);
            return;
        }

        // Same once-only guard as setup; a throw from consumeAsync resolves with consumed false.
        AtomicBoolean completed = new AtomicBoolean(false);
        try {
            iabHelper.consumeAsync(targetPurchase,
                    (purchase, result) -> finishConsume(completed, purchaseToken, cb, purchase, result));
        } catch (Exception e) {
            if (completed.compareAndSet(false, true)) {
                JSObject out = new JSObject();
                out.put("consumed", false);
                out.put("store", "myket");
                cb.onSuccess(out);
            }
        }
    }

    /**
     * Marks setup complete only on a non-null successful result, then runs the deferred action
     * inside the listener. A null result counts as a failure and uses the fixed message.
     */
    private void onSetupFinished(AtomicBoolean completed, Runnable action, Callback cb, IabResult result) {
        if (!completed.compareAndSet(false, true)) {
            return;
        }
        if (result == null || !result.isSuccess()) {
            isSetupComplete = false;
            String message = result != null && result.getMessage() != null ? result.getMessage()
                    : "اتصال به سرویس پرداخت مایکت برقرار نشد. مطمئن شوید برنامه مایکت نصب و به‌روز است.";
            cb.onError("STORE_CONNECTION_FAILED", message);
            return;
        }
        isSetupComplete = true;
        action.run();
    }

    /**
     * Maps the result to bridge codes: responses 1 and -1005 become USER_CANCELED, 7 becomes
     * ITEM_ALREADY_OWNED, and any other failure becomes PURCHASE_FAILED with the store's message.
     * Example: a result with response 7 returns ITEM_ALREADY_OWNED and leaves the cache untouched.
     */
    private void onPurchaseFinished(AtomicBoolean completed, Callback cb, IabResult result, Purchase purchase) {
        if (!completed.compareAndSet(false, true)) {
            return;
        }
        if (result == null) {
            cb.onError("PURCHASE_FAILED", "پاسخ نامعتبر از مایکت دریافت شد.");
            return;
        }
        if (result.isFailure()) {
            int responseCode = result.getResponse();
            if (responseCode == 1 || responseCode == -1005) {
                cb.onError("USER_CANCELED", "فرآیند پرداخت توسط کاربر لغو شد.");
                return;
            }
            if (responseCode == 7) {
                cb.onError("ITEM_ALREADY_OWNED", "این خرید قبلاً ثبت شده و هنوز مصرف نشده است. از دکمه «بازیابی خریدهای قبلی» استفاده کنید.");
                return;
            }
            String message = result.getMessage() != null ? result.getMessage() : "پرداخت در مایکت ناموفق بود.";
            cb.onError("PURCHASE_FAILED", message);
            return;
        }
        if (purchase == null) {
            cb.onError("PURCHASE_FAILED", "اطلاعات رسید خرید از مایکت دریافت نشد.");
            return;
        }
        // Only purchases with a non-empty token are cached, since consume looks them up by token.
        if (purchase.getToken() != null && !purchase.getToken().isEmpty()) {
            recentPurchasesByToken.put(purchase.getToken(), purchase);
        }
        cb.onSuccess(mapPurchase(purchase));
    }

    /**
     * Last step of the purchase chain, run on the UI thread by a mode-0 StoreCallTask. It needs an
     * existing helper, sends a null payload as empty text, and turns a throw from
     * launchPurchaseFlow into FLOW_BEGIN_FAILED.
     */
    void startPurchaseFlow(Callback cb, String payload, Activity activity, String sku) {
        if (iabHelper == null) {
            cb.onError("STORE_CONNECTION_FAILED", "سرویس پرداخت مایکت آماده نیست.");
            return;
        }
        AtomicBoolean completed = new AtomicBoolean(false);
        IabHelper.OnIabPurchaseFinishedListener listener =
                (result, purchase) -> onPurchaseFinished(completed, cb, result, purchase);
        try {
            String developerPayload = payload == null ? "" : payload;
            iabHelper.launchPurchaseFlow(activity, sku, listener, developerPayload);
        } catch (Exception e) {
            if (completed.compareAndSet(false, true)) {
                String message = e.getMessage() != null ? e.getMessage() : "باز کردن صفحه پرداخت مایکت با خطا مواجه شد.";
                cb.onError("FLOW_BEGIN_FAILED", message);
            }
        }
    }

    /**
     * Called from a mode-1 task; it posts a mode-0 task so startPurchaseFlow runs on the
     * activity's UI thread. The two StoreCallTask constructors take their arguments in different
     * orders, so payload and sku must each go to the parameter of that name.
     */
    void launchOnUiThread(Activity activity, Callback cb, String payload, String sku) {
        activity.runOnUiThread(new StoreCallTask(this, cb, payload, activity, sku));
    }

    private void onInventoryLoaded(AtomicBoolean completed, Callback cb, IabResult result, Inventory inventory) {
        if (!completed.compareAndSet(false, true)) {
            return;
        }
        // A failed or null result, or a null inventory, becomes QUERY_FAILED.
        if (result == null || result.isFailure() || inventory == null) {
            String message = result != null && result.getMessage() != null ? result.getMessage() : "خطا در بررسی خریدهای قبلی مایکت.";
            cb.onError("QUERY_FAILED", message);
            return;
        }
        JSONArray subscriptions = new JSArray();
        // Every returned purchase, whatever its item type, is cached by token and mapped; a null
        // list yields an empty subscriptions array, not an error.
        List<Purchase> purchases = inventory.getAllPurchases();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getToken() != null && !purchase.getToken().isEmpty()) {
                    recentPurchasesByToken.put(purchase.getToken(), purchase);
                }
                subscriptions.put(mapPurchase(purchase));
            }
        }
        JSObject out = new JSObject();
        out.put("store", "myket");
        out.put("subscriptions", subscriptions);
        cb.onSuccess(out);
    }

    private void queryInventory(Callback cb) {
        if (iabHelper == null) {
            cb.onError("STORE_CONNECTION_FAILED", "سرویس پرداخت مایکت آماده نیست.");
            return;
        }
        AtomicBoolean completed = new AtomicBoolean(false);
        try {
            iabHelper.queryInventoryAsync(false,
                    (result, inventory) -> onInventoryLoaded(completed, cb, result, inventory));
        } catch (Exception e) {
            if (completed.compareAndSet(false, true)) {
                String message = e.getMessage() != null ? e.getMessage() : "خطا در بازیابی خریدهای مایکت.";
                cb.onError("QUERY_FAILED", message);
            }
        }
    }

    private void launchInAppFlow(Activity activity, String sku, String payload, Callback cb) {
        // Wraps the UI-thread hop in a mode-1 task so it runs only after setup succeeds.
        ensureConnected(new StoreCallTask(this, activity, cb, payload, sku), cb);
    }

    /**
     * These keys are what JavaScript receives. itemType falls back to inapp when the store leaves
     * it null, and originalJson and signature are the values consumePurchase accepts for its
     * fallback.
     */
    private JSObject mapPurchase(Purchase purchase) {
        JSObject out = new JSObject();
        out.put("store", "myket");
        out.put("itemType", purchase.getItemType() != null ? purchase.getItemType() : "inapp");
        out.put("sku", purchase.getSku());
        out.put("orderId", purchase.getOrderId());
        out.put("purchaseToken", purchase.getToken());
        out.put("payload", purchase.getDeveloperPayload());
        out.put("packageName", purchase.getPackageName());
        out.put("purchaseTime", purchase.getPurchaseTime());
        out.put("originalJson", purchase.getOriginalJson());
        out.put("signature", purchase.getSignature());
        out.put("purchaseState", purchase.getPurchaseState());
        return out;
    }
}
