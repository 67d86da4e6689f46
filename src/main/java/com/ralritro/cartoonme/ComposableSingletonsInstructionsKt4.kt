package com.ralritro.cartoonme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsInstructionsKt4 {
  /**
   * The button typography is set explicitly here, while the other button labels inherit the
   * surrounding text style.
   */
  val retryButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(id = R.string.transformation_state_retry_title),
      style = MaterialTheme.typography.button
    )
  }
}
