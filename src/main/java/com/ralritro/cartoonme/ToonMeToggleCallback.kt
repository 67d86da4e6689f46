/*
 * Toggle callback that accepts a Boolean and performs no work with it.
 */
package com.ralritro.cartoonme

private val ToonMeToggleCallback: (Boolean) -> Unit = {}
