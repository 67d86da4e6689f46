/*
 * Boolean callback whose body ignores its argument and does nothing.
 */
package com.ralritro.cartoonme

private val ToonMeFromHistoryToggleCallback: (Boolean) -> Unit = {}
