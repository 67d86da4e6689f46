/*
 * Robolectric shadows that turn the analytics and messaging calls into appends to the lists in
 * Recorded, so tests can assert on the names and parameters the app passed. The lists are static
 * and survive between tests in one JVM, which is why endProcess calls Recorded.clear.
 */
package com.ralritro.cartoonme

import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Test-only shadows (robolectric.properties) that record what the app hands to the analytics and
 * messaging SDKs, whose own work needs Google Play services and their servers.
 */
object Recorded {
    val events = mutableListOf<Pair<String, Bundle>>()
    val mixpanel = mutableListOf<Pair<String, Map<String, Any>>>()
    val topics = mutableListOf<String>()

    /**
     * Empties all three lists at once.
     */
    fun clear() = listOf(events, mixpanel, topics).forEach { it.clear() }
}

@Implements(FirebaseAnalytics::class)
class RecordingAnalytics {
    @Implementation
    fun logEvent(name: String, params: Bundle) {
        Recorded.events += name to params
    }
}

@Implements(MixpanelAPI::class)
class RecordingMixpanel {
    @Implementation
    fun trackMap(name: String, properties: Map<String, Any>) {
        Recorded.mixpanel += name to properties
    }
}

@Implements(FirebaseMessaging::class)
class RecordingMessaging {
    @Implementation
    fun subscribeToTopic(topic: String): Task<Void> {
        Recorded.topics += topic
        // An already successful task, so any caller waiting for the subscription completes at
        // once.
        return Tasks.forResult(null)
    }
}
