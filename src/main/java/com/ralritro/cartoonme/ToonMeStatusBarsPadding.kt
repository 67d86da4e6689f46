/*
 * Extension that applies the insets library's status-bar padding without extra options.
 */
package com.ralritro.cartoonme

import androidx.compose.ui.Modifier

import com.google.accompanist.insets.statusBarsPadding

fun Modifier.toonMeStatusBarsPadding(): Modifier {
    return statusBarsPadding()
}
