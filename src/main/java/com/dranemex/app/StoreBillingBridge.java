/*
 * Defines the contract between the Capacitor plugin and a store implementation, in which every
 * operation except disconnect answers through Callback.
 */
package com.dranemex.app;

import android.app.Activity;

import com.getcapacitor.JSObject;

public interface StoreBillingBridge {
    void checkTrialSubscription(Callback callback);

    void connect(Callback callback);

    void consumePurchase(String purchaseToken, String sku, String originalJson, String signature, Callback callback);

    void disconnect();

    void purchase(Activity activity, String sku, String developerPayload, String dynamicPriceToken, Callback callback);

    void querySubscriptions(Callback callback);

    void subscribe(Activity activity, String sku, String developerPayload, String dynamicPriceToken, Callback callback);

    /**
     * The plugin turns onSuccess into resolve and onError into reject, using the code as the
     * reject code.
     */
    public interface Callback {
        void onError(String code, String message);

        void onSuccess(JSObject result);
    }
}
