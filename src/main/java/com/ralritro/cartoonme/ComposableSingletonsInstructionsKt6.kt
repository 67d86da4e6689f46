package com.ralritro.cartoonme

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsInstructionsKt6 {
  /**
   * This is the message for noFaceTitle, and it also reads its string during composition.
   */
  val noFaceMessage: @Composable () -> Unit = {
    Text(
      text = stringResource(id = R.string.error_picture_no_face_message)
    )
  }
}
