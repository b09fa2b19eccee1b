/*
 * Stand-in for Google Analytics' HitBuilders (not served by any registry here): builds a hit as a
 * map of its parameters.
 */
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        private final Map<String, String> mParams = new LinkedHashMap<>();

        public ScreenViewBuilder() {
            mParams.put("hitType", "screenview");
        }

        /**
         * Reads the utm_ parameters of a URL, or of a bare query such as an install referrer, into
         * the hit.
         */
        public ScreenViewBuilder setCampaignParamsFromUrl(String url) {
            Uri uri = Uri.parse(url.contains("?") ? url : "?" + url);
            for (String name : uri.getQueryParameterNames()) {
                if (name.startsWith("utm_")) {
                    mParams.put(name, uri.getQueryParameter(name));
                }
            }
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(mParams);
        }
    }

    public static class EventBuilder {

        private final Map<String, String> mParams = new LinkedHashMap<>();

        public EventBuilder() {
            mParams.put("hitType", "event");
        }

        public EventBuilder setCategory(String category) {
            mParams.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mParams.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mParams.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(mParams);
        }
    }
}
