/*
 * Builds an instruction screen in Jetpack Compose: a full-screen surface holding a toolbar row
 * with a back button and the Title composable, a centered block of instruction text around an
 * image, and two stacked buttons at the bottom. The caller passes in the back, selfie and upload
 * actions as lambdas, and the screen calls them only when those controls are clicked. The screen
 * itself keeps one piece of state, a remembered flag that hides the no-face error dialog once it
 * has been dismissed. The dialog appears only while errorNoFace is true and that flag is still
 * false.
 */
package com.ralritro.cartoonme

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Surface
import androidx.compose.material.TextButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.ralritro.cartoonme.ui.ToonMeTheme
import com.ralritro.cartoonme.ui.components.Title
import com.ralritro.cartoonme.ui.components.ToolbarIconButton
import com.ralritro.cartoonme.ui.components.ToonmeButton
import com.ralritro.cartoonme.ui.components.diagonalGradientBorder
import com.google.accompanist.insets.navigationBarsPadding
import com.google.accompanist.insets.statusBarsPadding

@Composable
fun Instructions(
    onBack: () -> Unit,
    onTakeSelfie: () -> Unit,
    onUploadPhoto: () -> Unit,
    errorNoFace: Boolean = false
) {
    Surface(
        modifier = Modifier
            .fillMaxSize(),
        color = MaterialTheme.colors.background
    ) {

        // The system-bar insets are applied before the fixed padding, so the 24dp bottom gap sits
        // above the navigation bar instead of under it.
        Column(
            modifier = Modifier
                .statusBarsPadding()
                .navigationBarsPadding(start = true, end = true, bottom = true)
                .padding(start = 12.dp, end = 12.dp, bottom = 24.dp)
        ) {
            // In this 56dp Box, the back button stays at the default top-start position, while
            // Title is centered on the whole row, so its position does not depend on the button's
            // width.
            Box(modifier = Modifier
                .height(56.dp)
                .fillMaxWidth()
                .padding(horizontal = 12.dp)) {

                ToolbarIconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.Filled.ArrowBack,
                        contentDescription = null
                    )
                }
                Title(Modifier.align(Alignment.Center))
            }

            // weight(1f) gives Infos all the height left over after the toolbar and buttons, which
            // pushes the buttons to the bottom of the screen.
            Infos(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            )
            ToonmeButton(
                onClick = onTakeSelfie,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp)
            ) {
                Text(
                    text = stringResource(id = R.string.take_selfie),
                    style = MaterialTheme.typography.button
                )
            }
            Spacer(modifier = Modifier.height(24.dp))
            // Padding comes before diagonalGradientBorder, so that modifier works on the area
            // already inset by 8dp on each side.
            OutlinedButton(
                onClick = onUploadPhoto,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .padding(horizontal = 8.dp)
                    .diagonalGradientBorder()
            ) {
                // offset moves the drawn text down 1dp without changing the space it takes in the
                // layout.
                Text(
                    text = stringResource(id = R.string.upload_photo),
                    modifier = Modifier.offset(y = 1.dp),
                    style = MaterialTheme.typography.button
                )
            }
        }
    }
    // The flag is held with remember, so it survives recomposition but resets when Instructions
    // leaves the composition. It is never set back to false here.
    var noFaceErrorShown by remember { mutableStateOf(false) }
    // If errorNoFace is true and the flag is false, the dialog shows. Tapping retry sets the flag
    // to true, the next recomposition drops the dialog, and it stays hidden even while errorNoFace
    // remains true.
    if (errorNoFace && !noFaceErrorShown) {

        // Both dismissing and confirming only set the flag. Neither one calls onTakeSelfie or
        // onUploadPhoto, so retry just closes the dialog.
        AlertDialog(
            onDismissRequest = {
                noFaceErrorShown = true
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        noFaceErrorShown = true
                    },
                    shape = RoundedCornerShape(8.dp)
                ) {
                    // Kotlin's uppercase() ignores the device locale and converts the retry string
                    // with invariant rules.
                    Text(
                        text = stringResource(R.string.retry).uppercase(),
                        style = MaterialTheme.typography.button,
                        color = MaterialTheme.colors.primary
                    )
                }

            },
            title = {
                Text(text = stringResource(R.string.error_no_face_title))
            },
            text = {
                Text(text = stringResource(R.string.error_no_face_body))
            }
        )
    }

}

/**
 * All sizing for this column comes from the caller's modifier, and its content is centered both
 * vertically and horizontally inside that space.
 */
@Composable
fun Infos(modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.instruction_title),
            style = MaterialTheme.typography.h6,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.size(48.dp))
        Image(
            painter = painterResource(id = R.drawable.avatar_instruction),
            contentDescription = "",
            modifier = Modifier.size(124.dp)
        )
        Spacer(modifier = Modifier.size(48.dp))
        Text(
            text = stringResource(R.string.instruction_body),
            style = MaterialTheme.typography.body2,
            textAlign = TextAlign.Center
        )
    }
}


@Composable
@Preview(showBackground = true)
fun PreviewInstructions() {
    ToonMeTheme() {
        // The three positional lambdas fill onBack, onTakeSelfie and onUploadPhoto in that order.
        // errorNoFace keeps its false default, so the preview never shows the dialog.
        Instructions(
            {},
            {},
            {}
        )
    }
}
