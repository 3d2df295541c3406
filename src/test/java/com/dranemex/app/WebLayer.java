/*
 * Plays the web layer against the running app: builds MainActivity through its lifecycle, posts
 * each call to the bridge's androidBridge interface as Capacitor's JavaScript does, and returns
 * what the bridge hands back to window.Capacitor.fromNative.
 */
package com.dranemex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

final class WebLayer {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    private int lastCallbackId;

    /** Sends one call and waits for its answer: {success, data} or {success: false, error}. */
    JSONObject call(String method, String options) throws Exception {
        String callbackId = String.valueOf(++lastCallbackId);
        WebView webView = app.get().getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("type", "message").put("callbackId", callbackId).put("pluginId", "StoreBilling")
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(FROM_NATIVE)) {
                JSONObject answer = new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) {
                    return answer;
                }
            }
        }
        throw new AssertionError("no answer to " + method);
    }

    /** Destroys the activity, and with it the bridge, then starts the app again. */
    void restart() {
        app.pause().stop().destroy();
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }
}
