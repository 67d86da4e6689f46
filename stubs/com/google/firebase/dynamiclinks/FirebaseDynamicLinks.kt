/*
 * Replacement for Firebase Dynamic Links (a server, not served here). A link is built on the device
 * as the long form of a dynamic link: domainUriPrefix with the deep link in its `link` parameter
 * (and the iOS bundle and App Store ids). Opening the app from such a link gives the deep link back.
 */
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Any intent data gives a link back, even data that is no dynamic link, where the SDK answers with
 * null.
 */
class FirebaseDynamicLinks private constructor() {
    /** The deep link carried by the intent that opened the app, if any. */
    fun getDynamicLink(intent: Intent?): Task<PendingDynamicLinkData?> =
        Tasks.forResult(intent?.data?.let { data ->
            PendingDynamicLinkData(data.getQueryParameter("link")?.let(Uri::parse) ?: data)
        })

    fun createDynamicLink() = DynamicLink.Builder()

    companion object {
        private val instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance() = instance
    }
}

class PendingDynamicLinkData(val link: Uri?)

class ShortDynamicLink(val shortLink: Uri?)

class DynamicLink private constructor() {
    class Builder internal constructor() {
        var link: Uri? = null
        var domainUriPrefix: String? = null
        private var iosParameters: IosParameters? = null

        /**
         * The parameters are dropped, so the link has no apn parameter, which the SDK fills from
         * the calling app's package name.
         */
        fun setAndroidParameters(parameters: AndroidParameters) = this

        fun setIosParameters(parameters: IosParameters) = apply { iosParameters = parameters }

        fun buildShortDynamicLink(): Task<ShortDynamicLink> {
            val uri = Uri.parse(domainUriPrefix).buildUpon().appendQueryParameter("link", link.toString())
            iosParameters?.let { ios ->
                uri.appendQueryParameter("ibi", ios.bundleId)
                ios.appStoreId?.let { uri.appendQueryParameter("isi", it) }
            }
            return Tasks.forResult(ShortDynamicLink(uri.build()))
        }
    }

    class AndroidParameters private constructor() {
        class Builder {
            fun build() = AndroidParameters()
        }
    }

    class IosParameters private constructor(val bundleId: String, val appStoreId: String?) {
        class Builder(private val bundleId: String) {
            var appStoreId: String? = null

            fun build() = IosParameters(bundleId, appStoreId)
        }
    }
}
