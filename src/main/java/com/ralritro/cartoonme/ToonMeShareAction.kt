/*
 * Adapts a share callback that needs the subscription status into a network-and-history callback.
 */
package com.ralritro.cartoonme

import androidx.compose.runtime.State

import com.ralritro.cartoonme.history.ToonHistory

class ToonMeShareAction(
    private val share : (Boolean, SocialNetwork, ToonHistory) -> Unit,
    private val isSubscribed : State<Boolean>,
) : (SocialNetwork, ToonHistory) -> Unit {
    override fun invoke(network: SocialNetwork, history: ToonHistory) {
        // The flag is read at call time, so later subscription changes are seen.
        share.invoke(isSubscribed.value, network, history)
    }
}
