/*
 * Tests the ad and paywall rules directly: it calls displayAppLovin, VideoAds and Subscribe on a
 * bare MainActivity. Ad behaviour is steered through the MaxFullscreenAd switches and time through
 * run(ms). Each call adds to the same counters, so every assertion checks running totals, not
 * per-call values.
 */
package com.ralritro.cartoonme

import androidx.activity.compose.setContent
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.SkuDetails
import com.applovin.mediation.ads.MaxFullscreenAd
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.ralritro.cartoonme.ui.ToonMeTheme
import com.revenuecat.purchases.Purchases
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The rules the paywall and the video ads rest on. */
@RunWith(AppRunner::class)
class RulesTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        startProcess()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = endProcess()

    @Test
    fun videoAdsCountRewardsCancelOnAnEarlyCloseAndFallBackAfterFailedLoads() {
        var rewarded = 0
        var cancelled = 0
        // Three ads requested and loading normally: three shown, one reward, no cancel.
        displayAppLovin(activity, 3, { rewarded++ }, { cancelled++ })
        run(1000)
        assertEquals(listOf(3, 1, 0), listOf(MaxFullscreenAd.shown.size, rewarded, cancelled))
        // With closedEarly, only one ad shows (3 to 4) before the cancel callback runs, and no
        // reward follows.
        MaxFullscreenAd.closedEarly = true
        displayAppLovin(activity, 3, { rewarded++ }, { cancelled++ })
        run(1000)
        assertEquals(listOf(4, 1, 1), listOf(MaxFullscreenAd.shown.size, rewarded, cancelled))
        MaxFullscreenAd.closedEarly = false
        // With failLoads, no ad shows. The reward still comes once the retries run out, after 5 s
        // of clock, and applovin_fail is logged.
        MaxFullscreenAd.failLoads = true
        displayAppLovin(activity, 3, { rewarded++ }, { cancelled++ })
        run(3000)
        assertEquals(1, rewarded) // two retries, 2 s apart, are still pending
        run(2000)
        assertEquals(listOf(4, 2, 1), listOf(MaxFullscreenAd.shown.size, rewarded, cancelled))
        assertTrue(Recorded.events.any { it.first == "applovin_fail" })
        val dark = mutableStateOf(false)
        // The callbacks are given here in the order cancel first, then reward.
        activity.setContent { MaterialTheme(if (dark.value) darkColors() else lightColors()) { VideoAds(activity, { cancelled++ }, { rewarded++ }) } }
        run(500)
        dark.value = true // the theme changes while the ad screen shows, its loads still failing
        run(5000)
        // Exactly one more reward and no new cancel, even though the theme changed mid-flow.
        assertEquals(listOf(3, 1), listOf(rewarded, cancelled))
        activity.setContent {} // the ad screen's progress circle would spin on into the next test
    }

    @OptIn(ExperimentalPagerApi::class)
    @Test
    fun paywallPricesAYearWithoutTrialAndOffersAdsOnlyBeforeProcessingWithAdsRequired() {
        // price_amount_micros 39990000 is 39.99. Period P1Y is one year, and there is no free
        // trial period in the JSON.
        Purchases.sharedInstance.product = SkuDetails(
            """{"productId":"cartoonme_premium_yearly","type":"subs","price":"$39.99","price_amount_micros":39990000,""" +
                """"price_currency_code":"USD","subscriptionPeriod":"P1Y","title":"Premium","description":"Premium"}"""
        )
        val model = ViewModelProvider(activity).get(MainViewModel::class.java)
        activity.setContent { ToonMeTheme { Subscribe(model, toProcess = false) } }
        run(500)
        assertTrue(activity.texts().contains("\$39.99 per year"))
        // Without a trial the text shows no days-free line, and outside processing no ads option.
        assertFalse(activity.texts().any { it.contains("days free") || it == "WATCH ADS INSTEAD" })
        // The defaults apply asynchronously, so run(500) after the next setContent gives them time
        // to land.
        Firebase.remoteConfig.setDefaultsAsync(mapOf("unlock_required_ads_count" to 0L))
        activity.setContent { ToonMeTheme { Subscribe(model, toProcess = true) } }
        run(500)
        assertTrue(activity.texts().contains("TRY FOR FREE"))
        // With zero required ads, the ads option is hidden even for processing.
        assertFalse(activity.texts().contains("WATCH ADS INSTEAD"))
    }
}
