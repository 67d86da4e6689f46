package com.ralritro.cartoonme

/**
 * Empty lambda; invoking it has no effect.
 */
private val ActionSharingCallback2: () -> Unit = {}
