// Stand-in for the AdColony SDK: no ad service runs here; the ad passed to the ad callbacks.
package com.jirbo.adcolony;

/**
 * Has no result queries in this stub; AdColony's ad has noFill, notShown, canceled and skipped.
 */
public class AdColonyAd {
}
