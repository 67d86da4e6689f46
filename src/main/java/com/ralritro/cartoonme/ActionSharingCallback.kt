/*
 * Holds four private no-op callbacks, each an empty lambda returning Unit.
 */
package com.ralritro.cartoonme

private val ActionSharingCallback1: () -> Unit = {}

private val ActionSharingCallback2: () -> Unit = {}

private val ActionSharingCallback3: () -> Unit = {}

private val ActionSharingCallback4: () -> Unit = {}
