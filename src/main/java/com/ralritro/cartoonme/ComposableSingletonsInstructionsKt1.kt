package com.ralritro.cartoonme

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsInstructionsKt1 {
  /**
   * The explicit white tint replaces the theme's content colour, so this icon never follows it.
   */
  val closeIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Close,
      tint = Color.White,
      contentDescription = ""
    )
  }
}
