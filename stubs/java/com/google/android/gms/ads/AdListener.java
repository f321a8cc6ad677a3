// Stand-in for the Google Mobile Ads SDK: no real ad service runs here; callbacks do nothing by default.
package com.google.android.gms.ads;

/**
 * Only onAdLoaded exists in this stub; the Mobile Ads listener also has onAdOpened, onAdClosed and
 * onAdFailedToLoad.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
