/*
 * Stores three composable lambdas as singleton values: the centered empty-history message, a white
 * rounded settings icon, and upload-button text at 24 sp. Each one resolves its string at
 * composition, so it follows the current resources.
 */
package com.ralritro.cartoonme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

object ComposableSingletonsHistoryKt {
  val historyEmptyBody: @Composable () -> Unit = {
    Text(
      text = stringResource(id = R.string.history_empty_body),
      style = MaterialTheme.typography.subtitle2,
      textAlign = TextAlign.Center
    )
  }

  val settingsIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Settings,
      tint = Color.White,
      contentDescription = ""
    )
  }

  /**
   * The RowScope receiver means it can only be invoked inside a row-scoped slot, such as a
   * button's content.
   */
  val uploadPhotoButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(id = R.string.upload_photo_button),
      fontSize = 24.sp
    )
  }
}
