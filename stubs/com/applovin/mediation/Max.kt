/* The ad and listener types of the AppLovin MAX stand-in (see ads/MaxAds.kt). */
package com.applovin.mediation

/**
 * Only adUnitId here; the SDK's MaxAd also reports format and revenue.
 */
interface MaxAd {
    val adUnitId: String
}

interface MaxError {
    val code: Int
    val message: String
}

interface MaxReward {
    val label: String
    val amount: Int
}

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
    fun onAdClicked(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onRewardedVideoStarted(ad: MaxAd)
    fun onRewardedVideoCompleted(ad: MaxAd)
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}
