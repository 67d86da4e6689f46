/*
 * Sets up app-wide services once per process: the local database, RevenueCat purchases, Firebase
 * analytics, Timber logging to Crashlytics, Remote Config and the AppLovin ad SDK. The Remote
 * Config fetch is started without waiting for it, so values read soon after startup may still be
 * the XML defaults.
 */
package com.ralritro.cartoonme

import android.app.Application
import android.util.Log
import com.applovin.sdk.AppLovinSdk
import com.ralritro.cartoonme.ui.revenueCatKey
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.revenuecat.purchases.Purchases
import timber.log.Timber

class ToonmeApp: Application() {
    override fun onCreate() {
        super.onCreate()
        AppDatabase.init(this)
        // Enable verbose logging for debugging.
        Purchases.debugLogsEnabled = true
        // Initialize the SDK
        Purchases.configure(this, revenueCatKey())
        Firebase.analytics.setAnalyticsCollectionEnabled(true)
        // Timber entries above debug level are forwarded to Crashlytics through the tree below.
        Timber.plant(CrashReportingTree())

        val remoteConfig = Firebase.remoteConfig

        val configSettings = remoteConfigSettings {
            // Fetched values are cached for up to 3600 seconds (one hour) before another fetch
            // goes to the network.
            minimumFetchIntervalInSeconds = 3600
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        remoteConfig.fetchAndActivate()

        AppLovinSdk.getInstance(this).mediationProvider = "max"
        AppLovinSdk.getInstance(this).initializeSdk()
    }

    /**
     * Ignores VERBOSE and DEBUG entries and adds every other message to the Crashlytics log. An
     * attached throwable is also recorded as a non-fatal exception.
     */
    private class CrashReportingTree : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            if (priority == Log.VERBOSE || priority == Log.DEBUG) {
                return
            }

            Firebase.crashlytics.log(message)

            if (t != null) {
                Firebase.crashlytics.recordException(t)
            }
        }
    }
}
