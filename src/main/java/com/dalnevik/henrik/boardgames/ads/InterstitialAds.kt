/*
 * Keeps the activity, ad unit id and consent choice from initialize, and at most one loaded
 * interstitial. initialize must come first, because loadInterstitial does nothing without an
 * activity. showAd does nothing until a load has succeeded. It takes the ad out before showing it,
 * because an interstitial shows only once, and then requests the next one.
 */
package com.dalnevik.henrik.boardgames.ads

import android.app.Activity
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Holds one interstitial ad. showAd() shows it when it has loaded and then loads the next one.
 */
class InterstitialAds {
    private var activity: Activity? = null
    private var adUnitId = ""
    private var personalized = true
    private var ad: InterstitialAd? = null

    fun initialize(activity: Activity, interstitialId: String, rewardedId: String, personalized: Boolean) {
        this.activity = activity
        this.adUnitId = interstitialId
        this.personalized = personalized
    }

    fun loadInterstitial() {
        val activity = activity ?: return
        // A call while an ad is held keeps that ad instead of loading another.
        if (ad != null) return
        // "npa" = "1" asks for non-personalized ads.
        val request = if (personalized) {
            AdRequest.Builder().build()
        } else {
            val extras = Bundle()
            extras.putString("npa", "1")
            AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
        }
        InterstitialAd.load(activity, adUnitId, request, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                this@InterstitialAds.ad = ad
            }

            // After a failed load there is nothing to show until loadInterstitial is called again.
            override fun onAdFailedToLoad(error: String) {
                this@InterstitialAds.ad = null
            }
        })
    }

    fun showAd() {
        val shown = ad ?: return
        ad = null
        activity?.let { shown.show(it) }
        loadInterstitial()
    }
}
