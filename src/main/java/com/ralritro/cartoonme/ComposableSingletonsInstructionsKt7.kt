package com.ralritro.cartoonme

import androidx.compose.runtime.Composable

/**
 * This lambda is created once with the object, and every use shares the same instance.
 */
internal object ComposableSingletonsInstructionsKt7 {
  // Instructions screen with no-op callbacks and the default fourth argument
  val instructions: @Composable () -> Unit = {
    Instructions(
      { },
      { },
      { }
    )
  }
}
