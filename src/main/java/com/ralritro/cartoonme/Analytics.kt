/*
 * Sends app events to Firebase Analytics and, once the mixpanel field has been set, also to
 * Mixpanel. Enum constant names become the recorded event names and parameter values, so renaming
 * a constant changes what is logged.
 */
package com.ralritro.cartoonme

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.mixpanel.android.mpmetrics.MixpanelAPI

object Analytics {
    /**
     * Stays null until assigned from outside this object, and while it is null the Mixpanel calls
     * are skipped.
     */
    var mixpanel: MixpanelAPI? = null

    enum class Events {
        transformation_start,
        transformation_process,
        transformation_cancel,
        transformation_result,
        transformation_unlock,
        transformation_save,
        subscription_show,
        subscription_success,
        share,
        applovin_fail,
        applovin_success
    }

    enum class ContextFrom {
        home, transformation_start
    }

    enum class Method {
        facebook, instagram
    }

    enum class ContentType {
        app, transformation
    }

    fun track(event: Events, from: ContextFrom? = null) {
        Firebase.analytics.logEvent(event.name) {
            if (from != null) param("from", from.name)
        }
        // With no from, Mixpanel gets an empty map; track(Events.share, ContextFrom.home) sends
        // {"from": "home"}.
        mixpanel?.trackMap(event.name, from?.let { mapOf("from" to from.toString()) } ?: mapOf())
    }

    /**
     * Firebase records the method under both VALUE and METHOD, along with a fixed success of 1,
     * while Mixpanel receives only the method.
     */
    fun share(contentType: ContentType, method: Method) {
        Firebase.analytics.logEvent(Events.share.name) {
            param(FirebaseAnalytics.Param.CONTENT_TYPE, contentType.toString())
            param(FirebaseAnalytics.Param.VALUE, method.toString())
            param(FirebaseAnalytics.Param.METHOD, method.toString())
            param(FirebaseAnalytics.Param.SUCCESS, 1L)
        }
        mixpanel?.trackMap(Events.share.name, mapOf("method" to method.toString()))
    }
}
