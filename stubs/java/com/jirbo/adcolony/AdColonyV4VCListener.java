// Stand-in for the AdColony SDK: no ad service runs here; told of a video reward.
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
