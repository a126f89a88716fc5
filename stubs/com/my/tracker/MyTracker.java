// Stand-in for the tracker SDK (com.my.tracker), which can't be had here. It keeps what it is
// given, events in order, where the example and the tests can read it, and sends nothing anywhere.
package com.my.tracker;

import android.app.Activity;
import android.app.Application;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MyTracker {

    private static final MyTrackerParams params = new MyTrackerParams();
    private static final MyTrackerConfig config = new MyTrackerConfig();
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private static volatile boolean debugMode = false;
    private static volatile String trackerId = null;
    private static volatile int flushCount = 0;

    public static void setDebugMode(boolean value) {
        debugMode = value;
    }

    public static MyTrackerParams getTrackerParams() {
        return params;
    }

    public static MyTrackerConfig getTrackerConfig() {
        return config;
    }

    public static void initTracker(String id, Application application) {
        trackerId = id;
    }

    public static void flush() {
        flushCount++;
    }

    public static void trackEvent(String name, Map<String, String> attributes) {
        events.add("event " + name + (attributes == null ? "" : " " + attributes));
    }

    public static void trackLaunchManually(Activity activity) {
        events.add("launch " + activity.getClass().getSimpleName());
    }

    public static void trackRegistrationEvent(Map<String, String> attributes) {
        events.add("registration" + (attributes == null ? "" : " " + attributes));
    }

    public static void trackLoginEvent(Map<String, String> attributes) {
        events.add("login" + (attributes == null ? "" : " " + attributes));
    }

    public static void trackPurchaseEvent(JSONObject skuDetails, JSONObject purchaseData, String signature) {
        events.add("purchase " + skuDetails.optString("productId") + " " + purchaseData.optString("orderId"));
    }

    // What the stand-in was given, for the example and the tests.

    public static List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<String>(events);
        }
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static String getTrackerId() {
        return trackerId;
    }

    public static int getFlushCount() {
        return flushCount;
    }
}
