/*
 * Stand-in for the AppLovin MAX SDK (an ad service that cannot run here). Initialising it and its
 * mediation debugger do nothing; the ads it serves are in ../mediation/ads/MaxAds.kt.
 */
package com.applovin.sdk

import android.content.Context

class AppLovinSdk private constructor() {
    var mediationProvider: String? = null

    fun initializeSdk() {}

    fun showMediationDebugger() {}

    companion object {
        private val instance = AppLovinSdk()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
