// Stand-in for the AdColony SDK: no ad service runs here; a reward only says whether it succeeded.
package com.jirbo.adcolony;

/**
 * Carries no amount or name in this stub, unlike AdColony's reward.
 */
public class AdColonyV4VCReward {
    private final boolean success;

    AdColonyV4VCReward(boolean success) {
        this.success = success;
    }

    public boolean success() {
        return success;
    }
}
