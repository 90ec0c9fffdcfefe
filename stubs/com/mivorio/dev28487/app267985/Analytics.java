// Stand-in for the outside analytics service, which is not rebuilt here: every call does nothing.
package com.mivorio.dev28487.app267985;

public class Analytics {
    /** An activity event (Play, Refresh) with the station as label. */
    public static void trackEvent(String category, String action, String label) {
    }

    /** A screen or detail event (Refresh, Show Track Info); the label may be null. */
    public static void logEvent(String category, String action, String label) {
    }
}
