/*
 * Stand-in for AppLovin MAX full-screen ads (an ad service that cannot run here). On the main looper,
 * as the SDK reports: a load reports loaded; a show reports displayed, then for a rewarded ad the
 * reward, then hidden, as if the user watched it to the end. A test may set failLoads, so that
 * every load fails with "no fill", or closedEarly, so that a rewarded ad is closed unrewarded; it
 * reads the ads shown in shown.
 */
package com.applovin.mediation.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

abstract class MaxFullscreenAd internal constructor(private val adUnitId: String) {
    private val handler = Handler(Looper.getMainLooper())
    private var listener: MaxAdListener? = null
    private val ad = object : MaxAd {
        override val adUnitId = this@MaxFullscreenAd.adUnitId
    }

    fun setListener(listener: MaxAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        handler.post {
            if (failLoads) listener?.onAdLoadFailed(adUnitId, NoFill) else listener?.onAdLoaded(ad)
        }
    }

    fun showAd() {
        handler.post {
            shown += adUnitId
            listener?.onAdDisplayed(ad)
            if (!closedEarly) (listener as? MaxRewardedAdListener)?.onUserRewarded(ad, Reward)
            listener?.onAdHidden(ad)
        }
    }

    private object NoFill : MaxError {
        override val code = 204
        override val message = "No fill"
    }

    private object Reward : MaxReward {
        override val label = ""
        override val amount = 0
    }

    companion object {
        /** Set by tests only. */
        var failLoads = false
        var closedEarly = false

        /** The ad units of the ads shown so far. */
        val shown = mutableListOf<String>()
    }
}

/**
 * The activity argument is ignored here, where the SDK's interstitial is tied to it.
 */
class MaxInterstitialAd(adUnitId: String, activity: Activity) : MaxFullscreenAd(adUnitId)

class MaxRewardedAd private constructor(adUnitId: String) : MaxFullscreenAd(adUnitId) {
    companion object {
        /**
         * This makes a new ad on every call, where the SDK's getInstance keeps one ad for each ad
         * unit id.
         */
        @JvmStatic
        fun getInstance(adUnitId: String, activity: Activity) = MaxRewardedAd(adUnitId)
    }
}
