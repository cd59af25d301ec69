/*
 * Each initialize call starts loading a rewarded ad with the ad unit id from string resources. It
 * keeps the loaded ad, or null after a failure.
 */
package com.dalnevik.henrik.boardgames.ads

import android.app.Activity
import com.chess.online.boardfree.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Loads one rewarded ad when initialized.
 */
class RewardedAds {
    private var ad: RewardedAd? = null

    /**
     * A later call starts a new load, and its result replaces the ad held.
     */
    fun initialize(activity: Activity) {
        RewardedAd.load(activity, activity.getString(R.string.admob_rewarded_id), AdRequest.Builder().build(),
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) {
                        this@RewardedAds.ad = ad
                    }

                    override fun onAdFailedToLoad(error: String) {
                        this@RewardedAds.ad = null
                    }
                })
    }
}
