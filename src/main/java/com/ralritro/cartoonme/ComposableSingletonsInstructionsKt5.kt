package com.ralritro.cartoonme

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsInstructionsKt5 {
  /**
   * The title string resolves during composition, so a locale change shows up here.
   */
  val noFaceTitle: @Composable () -> Unit = {
    Text(
      text = stringResource(id = R.string.error_picture_no_face_title)
    )
  }
}
