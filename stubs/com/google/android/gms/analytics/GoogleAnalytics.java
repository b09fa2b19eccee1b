/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics, not served by any registry
 * here): hands out trackers that write their hits to the log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Context mContext;

    private GoogleAnalytics(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context);
        }
        return sInstance;
    }

    /**
     * @param trackingIdResId string resource that holds the tracking id
     */
    public Tracker newTracker(int trackingIdResId) {
        return new Tracker(mContext.getString(trackingIdResId));
    }
}
