/*
 * Forwards the three edge flags by name to the insets library's navigation-bar padding modifier.
 */
package com.ralritro.cartoonme

import androidx.compose.ui.Modifier

import com.google.accompanist.insets.navigationBarsPadding

fun Modifier.toonMeNavigationBarsPadding(
    start: Boolean,
    end: Boolean,
    bottom: Boolean
): Modifier {
    return navigationBarsPadding(bottom = bottom, start = start, end = end)
}
