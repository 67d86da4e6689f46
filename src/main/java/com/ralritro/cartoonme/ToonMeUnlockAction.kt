/*
 * Unlock click handler that records an analytics event first, then passes on the current
 * subscription flag.
 */
package com.ralritro.cartoonme

import androidx.compose.runtime.State

class ToonMeUnlockAction(
    private val onUnlockClicked: (Boolean) -> Unit,
    private val isSubscribed : State<Boolean>
) : () -> Unit {

    override fun invoke() {
        Analytics.track(Analytics.Events.transformation_unlock)
        onUnlockClicked.invoke(isSubscribed.value)
    }
}
