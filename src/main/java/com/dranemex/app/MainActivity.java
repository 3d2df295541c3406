/*
 * The app's start: Capacitor's BridgeActivity hosting the web layer, with StoreBillingPlugin
 * registered before the bridge is built, so calls for plugin StoreBilling reach it.
 */
package com.dranemex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(StoreBillingPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
