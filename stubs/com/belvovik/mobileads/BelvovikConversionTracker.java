/*
 * Stand-in for the ad SDK's conversion tracker (ad services are not rebuilt here): it reports
 * nothing to any server and only logs, under the tag "BelvovikConversionTracker", that the app
 * open was reported.
 */
package com.belvovik.mobileads;

import android.content.Context;
import android.util.Log;

public class BelvovikConversionTracker {

    private static final String TAG = "BelvovikConversionTracker";

    public void reportAppOpen(Context context) {
        Log.i(TAG, "app open reported: " + context.getPackageName());
    }
}
