/*
 * The README's start: runs the app under Robolectric and sends the web-layer calls given in
 * -Dcalls, separated by ";", each a method name and its options as JSON ("connect {}"), or
 * "destroy" to tear the activity down and start it again; it prints what JavaScript receives.
 */
package com.dranemex.app;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        WebLayer web = new WebLayer();
        for (String step : System.getProperty("calls", "").split(";")) {
            String[] call = step.trim().split(" ", 2);
            if (call[0].isEmpty()) {
                continue;
            }
            if (call[0].equals("destroy")) {
                web.restart();
                System.out.println("destroy -> activity destroyed, app started again");
                continue;
            }
            JSONObject answer = web.call(call[0], call.length > 1 ? call[1] : "{}");
            System.out.println(call[0] + " -> " + (answer.getBoolean("success")
                    ? "resolve " + answer.optJSONObject("data")
                    : "reject " + answer.getJSONObject("error").optString("code") + ": " + answer.getJSONObject("error").optString("message")));
        }
    }
}
