// Stand-in for Google Mobile Ads RewardedAdLoadCallback (the error is a message here).
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd ad) {
    }

    public void onAdFailedToLoad(String error) {
    }
}
