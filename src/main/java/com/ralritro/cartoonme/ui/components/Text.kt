/*
 * Shows the app's name as a heading, picking the h3 or h4 typography style from the name's own
 * text.
 */
package com.ralritro.cartoonme.ui.components

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.ralritro.cartoonme.R

@Composable
fun Title(modifier: Modifier = Modifier) {
    Text(
        text = stringResource(R.string.app_name),
        // Larger heading only when the name contains "caricature"
        style = if (stringResource(R.string.app_name).contains("caricature")) MaterialTheme.typography.h3 else MaterialTheme.typography.h4,
        modifier = modifier,
    )
}
