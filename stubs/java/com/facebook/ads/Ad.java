// Stand-in for Facebook Audience Network: no ad service runs here; an ad is only a marker type.
package com.facebook.ads;

public interface Ad {
}
