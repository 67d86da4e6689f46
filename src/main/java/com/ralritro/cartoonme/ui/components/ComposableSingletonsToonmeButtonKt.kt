package com.ralritro.cartoonme.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is stored once here and reused wherever the "Button" or "Disabled" label is
 * composed.
 */
object ComposableSingletonsToonmeButtonKt {
  internal val lambda_1: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Button") 
  }

  internal val lambda_2: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Disabled") 
  }
}
