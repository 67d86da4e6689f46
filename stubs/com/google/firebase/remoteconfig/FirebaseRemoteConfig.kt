/*
 * Replacement for Firebase Remote Config (a server, not served here). Values come from the
 * defaults given in the app (an XML resource of <entry><key/><value/></entry>, or a map); with no
 * server to fetch from, fetchAndActivate leaves them as the active values.
 */
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.WeakHashMap
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor(private val app: FirebaseApp) {
    private val values = mutableMapOf<String, String>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val parser = app.applicationContext.resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        var value: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text.trim() else if (tag == "value") value = parser.text.trim()
                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry" && key != null && value != null) values[key!!] = value!!
                    if (parser.name == "entry") { key = null; value = null }
                    tag = null
                }
            }
        }
        parser.close()
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        defaults.forEach { (key, value) -> values[key] = value.toString() }
        return Tasks.forResult(null)
    }

    /**
     * This is always true, where the SDK answers false when the call activated no newly fetched
     * values.
     */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(true)

    fun getValue(key: String) = FirebaseRemoteConfigValue(values[key])

    companion object {
        // one for each app, kept by its context (a FirebaseApp equals any app of the same name)
        private val instances = WeakHashMap<Context, FirebaseRemoteConfig>()

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseRemoteConfig =
            FirebaseApp.getInstance().let { app -> instances.getOrPut(app.applicationContext) { FirebaseRemoteConfig(app) } }
    }
}

/** A value as a string; an absent key reads as false and 0, as in Remote Config. */
class FirebaseRemoteConfigValue internal constructor(private val value: String?) {
    /**
     * A set value that is neither a true word nor a false word gives false here, where the SDK
     * throws IllegalArgumentException.
     */
    fun asBoolean() = value?.lowercase() in setOf("1", "true", "t", "yes", "y", "on")

    /**
     * A value that is not a number gives 0 here, where the SDK throws IllegalArgumentException.
     */
    fun asLong() = value?.trim()?.toLongOrNull() ?: 0L
}

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds = 43200L

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}
