/*
 * Holds two fixed composable lambdas that each place a single Text, labelled "Button" or
 * "Disabled", inside a RowScope.
 */
package com.ralritro.cartoonme.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsToonmeButtonKt {
  internal val buttonText: @Composable RowScope.() -> Unit = {
    Text(text = "Button") 
  }

  internal val disabledButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Disabled") 
  }
}
