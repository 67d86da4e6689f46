package com.ralritro.cartoonme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsInstructionsKt3 {
  /**
   * This has the same RowScope type as takeSelfieButtonText, so a slot can take either lambda.
   */
  val uploadFromGalleryButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(id = R.string.upload_from_gallery_button)
    )
  }
}
