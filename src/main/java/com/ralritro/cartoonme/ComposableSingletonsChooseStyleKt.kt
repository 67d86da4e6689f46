/*
 * Holds composable lambdas as singletons: a white rounded back-arrow icon and a ChooseStyle call
 * with two empty callbacks.
 */
package com.ralritro.cartoonme

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletonsChooseStyleKt {

  /**
   * Created once on first object access; each read returns this same lambda.
   */
  val arrowBackIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.ArrowBack,
      tint = Color.White,
      contentDescription = ""
    )
  }

  // Style picker with no-op callbacks
  val chooseStyle: @Composable () -> Unit = {
    ChooseStyle({ }, { })
  }
}
