/*
 * Shows a full-screen spinner while AppLovin MAX rewarded ads are loaded and played one after
 * another until a count read from Remote Config is reached. displayAppLovin runs entirely from
 * listener callbacks that share three captured local counters. It reports the outcome through
 * onRewarded or onCancel.
 */
package com.ralritro.cartoonme

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.ralritro.cartoonme.ui.appLovinAdId
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import timber.log.Timber

@Composable
fun VideoAds(activity: Activity, onCancel : () -> Unit, onRewarded : () -> Unit) {
    Box(modifier = Modifier
        .background(MaterialTheme.colors.background)
        .fillMaxSize(), contentAlignment = Alignment.TopStart) {
        CircularProgressIndicator(modifier = Modifier.size(50.dp).align(Alignment.Center))
    }
    // Because this is keyed on activity, the ad sequence starts on first composition and restarts
    // only if a different activity is passed.
    LaunchedEffect(activity) {
        displayAppLovin(activity, Firebase.remoteConfig["unlock_required_ads_count"].asLong().toInt(), onRewarded, onCancel)
    }
}

fun displayAppLovin(activity: Activity, requiredAdCount : Int, onRewarded : () -> Unit, onCancel : () -> Unit) {
    // rewardAdCount counts ads closed after granting a reward, retry counts consecutive load or
    // display failures, and rewarded records whether the current ad granted its reward.
    var rewardAdCount = 0
    var retry = 0
    var rewarded = false

    val rewardedAd = MaxRewardedAd.getInstance(appLovinAdId(), activity)
    rewardedAd.setListener(object : MaxRewardedAdListener {
        // After repeated failures the user still gets the reward: the error is tracked, logged and
        // recorded, then onRewarded is called.
        private fun onAppLovinFailed(error : MaxError?) {
            Analytics.track(Analytics.Events.applovin_fail)
            Timber.e(error?.message ?: "")
            error?.message?.let {
                Firebase.crashlytics.recordException(Exception(it))
            }
            onRewarded()
        }
        override fun onAdLoaded(ad: MaxAd) {
            // A successful load resets the failure count and the reward flag, so each ad is judged
            // on its own.
            retry = 0
            rewarded = false
            rewardedAd.showAd()
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            // The first two failures retry and the third ends the sequence. Load failures reload
            // after a 2-second delay on the main looper, while display failures reload at once.
            retry++
            if(retry > 2) {
                onAppLovinFailed(error)
            } else {
                Handler(Looper.getMainLooper()).postDelayed({ rewardedAd.loadAd() }, 2000)
            }
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            retry++
            if(retry > 2) {
                onAppLovinFailed(error)
            } else {
                rewardedAd.loadAd()
            }
        }

        override fun onAdDisplayed(ad: MaxAd) {
        }

        // With requiredAdCount 2, the first rewarded close brings the count to 1 and loads another
        // ad, and the second brings it to 2 and calls onRewarded. Closing an ad before its reward
        // calls onCancel.
        override fun onAdHidden(ad: MaxAd) {
            if(rewarded) {
                rewardAdCount++
                if(rewardAdCount >= requiredAdCount) {
                    onRewarded()
                } else {
                    rewardedAd.loadAd()
                }
            } else {
                onCancel()
            }
        }

        override fun onAdClicked(ad: MaxAd) {
        }

        override fun onRewardedVideoStarted(ad: MaxAd) {
        }

        override fun onRewardedVideoCompleted(ad: MaxAd) {
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            Analytics.track(Analytics.Events.applovin_success)
            rewarded = true
        }
    })
    rewardedAd.loadAd()
}
