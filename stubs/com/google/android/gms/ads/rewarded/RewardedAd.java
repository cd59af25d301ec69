// Stand-in for Google Mobile Ads RewardedAd: no ads are served, so every load fails.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    /** Reports onAdFailedToLoad on the main looper. */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad("No ad to show."));
    }

    /**
     * No reward listener and no display; the real show takes an OnUserEarnedRewardListener.
     */
    public void show(Activity activity) {
    }
}
