// Stand-in for the Google Mobile Ads SDK: no real ad service runs here; an ad "loads" at once
// (onAdLoaded is posted on the main looper) and show() only marks it used.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Shows nothing and calls no listener in this stub, whereas the SDK displays the ad and
     * reports onAdOpened and then onAdClosed.
     */
    public void show() {
        loaded = false;
    }
}
