/*
 * Stand-in for Google Analytics' Tracker (not served by any registry here): nothing is sent
 * anywhere; each hit is written to the log under the tag "Tracker", with the tracking id and the
 * screen name.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    /**
     * This stand-in tracks no activities on its own.
     */
    public void enableAutoActivityTracking(boolean enabled) {
    }

    /**
     * This stand-in reports no exceptions on its own.
     */
    public void enableExceptionReporting(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("trackingId", mTrackingId);
        params.put("screenName", mScreenName);
        params.putAll(hit);
        Log.i(TAG, "hit " + params);
    }
}
