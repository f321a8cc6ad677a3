// Stand-in for the AdColony SDK: no ad service runs here; show() "plays" at once and, on the main
// looper, reports the start, a successful reward to the V4VC listeners, then the finished attempt.
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class AdColonyV4VCAd extends AdColonyAd {
    private AdColonyAdListener listener;

    /**
     * The zone id is ignored in this stub, so show() rewards every V4VC listener, whereas AdColony
     * plays the ad for that zone.
     */
    public AdColonyV4VCAd(String zoneId) {
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdColonyAdStarted(AdColonyV4VCAd.this);
                }
                for (AdColonyV4VCListener l : new java.util.ArrayList<AdColonyV4VCListener>(AdColony.v4vcListeners)) {
                    l.onAdColonyV4VCReward(new AdColonyV4VCReward(true));
                }
                if (listener != null) {
                    listener.onAdColonyAdAttemptFinished(AdColonyV4VCAd.this);
                }
            }
        });
    }
}
