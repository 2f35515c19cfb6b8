package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics hit builders, which are not served here: ScreenViewBuilder
 * builds a screen view hit, EventBuilder an event hit with its category and action.
 */
public class HitBuilders {

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            // Plain keys such as "type" here; the Analytics SDK builders use parameter keys such
            // as &t.
            hit.put("type", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public Map<String, String> build() {
            hit.put("type", "event");
            return hit;
        }
    }
}
