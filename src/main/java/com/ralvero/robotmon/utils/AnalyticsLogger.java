/*
 * Sends named events to Firebase Analytics through one static instance shared by every
 * AnalyticsLogger object. An instance's initialize must run with a non-null context before any
 * static log call; until then each log method only writes a warning and drops the event. The item,
 * download and action helpers all forward to logEvent, so their second argument becomes the
 * event's value.
 */
package com.ralvero.robotmon.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {

    private static FirebaseAnalytics analytics;

    private final Context context;

    public AnalyticsLogger(Context context) {
        this.context = context;
    }

    public static void logEvent(String eventName, String eventValue) {
        if (analytics == null) {
            Log.w("GoogleAnalyticsTracker",
                    "The Tracker of the GoogleAnalyticsTracker is null");
            return;
        }
        Log.d("GoogleAnalyticsTracker",
                String.format("%s, %s", eventName, eventValue));
        Bundle bundle = new Bundle();
        // Each event carries the same value as both item id and item name, e.g. logAction("start",
        // "main") sends event "start" with both set to "main".
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, eventValue);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, eventValue);
        analytics.logEvent(eventName, bundle);
    }

    public static void logItem(String id, String name) {
        logEvent(id, name);
    }

    /**
     * Writes only to logcat and sends nothing to analytics, yet still needs initialize to have
     * run.
     */
    public static void logMessage(String msg) {
        if (analytics == null) {
            Log.w("GoogleAnalyticsTracker",
                    "The Tracker of the GoogleAnalyticsTracker is null");
            return;
        }
        Log.d("GoogleAnalyticsTracker", msg);
    }

    public static void logDownload(String name, String url) {
        logEvent(name, url);
    }

    public static void logAction(String action, String label) {
        logEvent(action, label);
    }

    public void initialize() {
        if (context == null) {
            Log.w("GoogleAnalyticsTracker", "The Context of the GoogleAnalyticsTracker is null");
            return;
        }
        analytics = FirebaseAnalytics.getInstance(context);
    }

}
