/*
 * Keeps composable lambdas for icon slots, button labels and error texts as properties of one
 * object. Each lambda exists once, and every caller passes the same instance around. Each lambda
 * resolves its string resource only when it is composed. instructions renders the Instructions
 * screen with empty callbacks.
 */
package com.ralritro.cartoonme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

/**
 * The object's properties are initialised together the first time any of them is read, and being
 * internal, the object is visible only within this module.
 */
internal object ComposableSingletonsInstructionsKt {
  /**
   * The explicit white tint replaces the theme's content colour, so this icon never follows it.
   */
  val closeIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Close,
      tint = Color.White,
      contentDescription = ""
    )
  }

  /**
   * The RowScope receiver restricts this to row content, such as a Button's content.
   */
  val takeSelfieButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(id = R.string.take_selfie_button)
    )
  }

  /**
   * This has the same RowScope type as takeSelfieButtonText, so a slot can take either lambda.
   */
  val uploadFromGalleryButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(id = R.string.upload_from_gallery_button)
    )
  }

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

  /**
   * The title string resolves during composition, so a locale change shows up here.
   */
  val noFaceTitle: @Composable () -> Unit = {
    Text(
      text = stringResource(id = R.string.error_picture_no_face_title)
    )
  }

  /**
   * This is the message for noFaceTitle, and it also reads its string during composition.
   */
  val noFaceMessage: @Composable () -> Unit = {
    Text(
      text = stringResource(id = R.string.error_picture_no_face_message)
    )
  }

  /**
   * This lambda is created once with the object, and every use shares the same instance.
   */
  // Instructions screen with no-op callbacks and the default fourth argument
  val instructions: @Composable () -> Unit = {
    Instructions(
      { },
      { },
      { }
    )
  }
}
