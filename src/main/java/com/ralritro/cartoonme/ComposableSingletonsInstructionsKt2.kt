package com.ralritro.cartoonme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsInstructionsKt2 {
  /**
   * The RowScope receiver restricts this to row content, such as a Button's content.
   */
  val takeSelfieButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(id = R.string.take_selfie_button)
    )
  }
}
