// Stand-in for the AdColony SDK: no ad service runs here; a configured zone is "active" at once and
// its reward listeners are kept for AdColonyV4VCAd.show().
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdColony {
    private static final List<String> zones = new ArrayList<String>();
    static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<AdColonyV4VCListener>();

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        zones.addAll(Arrays.asList(zoneIds));
    }

    /**
     * Gives only active or unknown in this stub; AdColony also reports loading, off and invalid.
     */
    public static String statusForZone(String zoneId) {
        return zones.contains(zoneId) ? "active" : "unknown";
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        v4vcListeners.add(listener);
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
    }

    public static void resume(Activity activity) {
    }

    public static void pause() {
    }
}
