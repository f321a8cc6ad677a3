// Stand-in for the AdColony SDK: no ad service runs here, so availability never changes; the type
// the app implements.
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
