/*
 * Exposes the billing bridge to JavaScript as a Capacitor plugin. Each plugin method validates its
 * arguments, forwards them to a StoreBillingAdapter created on first use, and turns the callback
 * into the call's resolve or reject. The adapter lives until the plugin is destroyed; it is then
 * disconnected and dropped, so a later call builds a fresh one.
 */
package com.dranemex.app;

import android.app.Activity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "StoreBilling")
public class StoreBillingPlugin extends Plugin {
    /**
     * Null until the first getAdapter call, and null again after destroy.
     */
    private StoreBillingBridge adapter;

    /**
     * Synchronized so two calls racing on first use share one adapter. It passes the application
     * context, so the adapter does not hold on to the activity.
     */
    private synchronized StoreBillingBridge getAdapter() {
        if (adapter == null) {
            adapter = new StoreBillingAdapter(getContext().getApplicationContext());
        }
        return adapter;
    }

    @Override
    public void handleOnDestroy() {
        super.handleOnDestroy();
        if (adapter != null) {
            try {
                // Disconnect errors are ignored so the field is always cleared.
                adapter.disconnect();
            } catch (Exception ignored) {
            }
            adapter = null;
        }
    }

    @PluginMethod
    public void checkTrialSubscription(PluginCall call) {
        getAdapter().checkTrialSubscription(new StoreBillingBridge.Callback() {
            @Override
            public void onSuccess(JSObject result) {
                call.resolve(result);
            }

            @Override
            public void onError(String code, String message) {
                // Capacitor's reject takes the message first and the code second, the reverse of
                // Callback.onError.
                call.reject(message, code);
            }
        });
    }

    @PluginMethod
    public void connect(PluginCall call) {
        getAdapter().connect(new StoreBillingBridge.Callback() {
            @Override
            public void onSuccess(JSObject result) {
                call.resolve(result);
            }

            @Override
            public void onError(String code, String message) {
                call.reject(message, code);
            }
        });
    }

    @PluginMethod
    public void querySubscriptions(PluginCall call) {
        getAdapter().querySubscriptions(new StoreBillingBridge.Callback() {
            @Override
            public void onSuccess(JSObject result) {
                call.resolve(result);
            }

            @Override
            public void onError(String code, String message) {
                call.reject(message, code);
            }
        });
    }

    @PluginMethod
    public void subscribe(PluginCall call) {
        // sku is required and trimmed; a blank value is rejected before the store is contacted.
        String sku = call.getString("sku");
        if (sku == null || sku.trim().isEmpty()) {
            call.reject("شناسه محصول (sku) نامعتبر است.", "INVALID_SKU");
            return;
        }
        // A missing payload defaults to empty text, and an explicit null is turned into empty text
        // when forwarded below.
        String payload = call.getString("payload", "");
        String dynamicPriceToken = call.getString("dynamicPriceToken", null);
        // The purchase screen needs a live activity; without one the call is rejected as
        // NO_ACTIVITY.
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("پنجره برنامه در دسترس نیست.", "NO_ACTIVITY");
            return;
        }
        getAdapter().subscribe(activity, sku.trim(), payload != null ? payload : "", dynamicPriceToken, new StoreBillingBridge.Callback() {
            @Override
            public void onSuccess(JSObject result) {
                call.resolve(result);
            }

            @Override
            public void onError(String code, String message) {
                call.reject(message, code);
            }
        });
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        // Validated exactly as in subscribe; only the adapter method called differs.
        String sku = call.getString("sku");
        if (sku == null || sku.trim().isEmpty()) {
            call.reject("شناسه محصول (sku) نامعتبر است.", "INVALID_SKU");
            return;
        }
        String payload = call.getString("payload", "");
        String dynamicPriceToken = call.getString("dynamicPriceToken", null);
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("پنجره برنامه در دسترس نیست.", "NO_ACTIVITY");
            return;
        }
        getAdapter().purchase(activity, sku.trim(), payload != null ? payload : "", dynamicPriceToken, new StoreBillingBridge.Callback() {
            @Override
            public void onSuccess(JSObject result) {
                call.resolve(result);
            }

            @Override
            public void onError(String code, String message) {
                call.reject(message, code);
            }
        });
    }

    @PluginMethod
    public void consumePurchase(PluginCall call) {
        // Every field defaults to empty text and nulls are replaced, so the adapter gets no null.
        // Token and sku are trimmed, while originalJson and signature are passed unchanged.
        String purchaseToken = call.getString("purchaseToken", "");
        String sku = call.getString("sku", "");
        String originalJson = call.getString("originalJson", "");
        String signature = call.getString("signature", "");
        getAdapter().consumePurchase(
            purchaseToken != null ? purchaseToken.trim() : "",
            sku != null ? sku.trim() : "",
            originalJson != null ? originalJson : "",
            signature != null ? signature : "",
            new StoreBillingBridge.Callback() {
                @Override
                public void onSuccess(JSObject result) {
                    call.resolve(result);
                }

                @Override
                public void onError(String code, String message) {
                    call.reject(message, code);
                }
            }
        );
    }

    @PluginMethod
    public void getStoreInfo(PluginCall call) {
        // Answers from constants plus the app's package name, without contacting the store.
        JSObject info = new JSObject();
        info.put("store", "myket");
        info.put("isNative", true);
        info.put("billingSupported", true);
        info.put("packageName", getContext().getPackageName());
        call.resolve(info);
    }
}
