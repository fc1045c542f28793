/*
 * Stand-in for Google Analytics' hit builders (play-services-analytics): play-services-analytics-impl
 * is not served by the registries this project uses. A hit is a plain map of parameters.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of hit parameter maps for {@link Tracker#send(Map)}.
 */
public class HitBuilders {

    /** Parameter holding the hit type. */
    static final String PARAM_HIT_TYPE = "&t";

    private HitBuilders() {
    }

    /** Builds a screen-view hit. */
    public static class ScreenViewBuilder {

        public ScreenViewBuilder() {
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put(PARAM_HIT_TYPE, "screenview");
            return hit;
        }
    }
}
