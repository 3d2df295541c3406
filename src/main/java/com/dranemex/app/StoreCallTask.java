/*
 * Carries the arguments of one purchase request across the two hops of the purchase chain. The
 * adapter runs a mode-1 task once setup succeeds; that task posts a mode-0 task to the UI thread,
 * which starts the flow.
 */
package com.dranemex.app;

import android.app.Activity;

// Mode 1 moves the purchase flow onto the UI thread; mode 0 then launches it there.
public final class StoreCallTask implements Runnable {
    public final int mode;
    public final StoreBillingAdapter adapter;
    public final Activity activity;
    public final StoreBillingBridge.Callback callback;
    public final String payload;
    public final String sku;

    public StoreCallTask(StoreBillingAdapter adapter, Activity activity, StoreBillingBridge.Callback callback, String payload, String sku) {
        mode = 1;
        this.adapter = adapter;
        this.activity = activity;
        this.callback = callback;
        this.payload = payload;
        this.sku = sku;
    }

    /**
     * Its parameter order differs from the mode-1 constructor, so swapping payload and sku here
     * would start a purchase for the wrong product.
     */
    public StoreCallTask(StoreBillingAdapter adapter, StoreBillingBridge.Callback callback, String payload, Activity activity, String sku) {
        mode = 0;
        this.adapter = adapter;
        this.callback = callback;
        this.payload = payload;
        this.activity = activity;
        this.sku = sku;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                adapter.startPurchaseFlow(callback, payload, activity, sku);
                break;
            default:
                adapter.launchOnUiThread(activity, callback, payload, sku);
                break;
        }
    }
}
