/*
 * Shows a full-screen waiting view while a photo transformation runs. It stacks a heading naming
 * the transformation, a spinning ring around a blurred circular copy of the photo, and a waiting
 * message. The column spreads these three parts from top to bottom with the free space between
 * them.
 */
package com.ralritro.cartoonme

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.transform.BlurTransformation
import com.google.accompanist.coil.rememberCoilPainter

@Composable
fun InProgress(transformationName: String, uri: Uri) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colors.background
    ) {
        Column(
            modifier = Modifier.padding(24.dp, 86.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                stringResource(id = R.string.in_progress_title, transformationName),
                style = MaterialTheme.typography.h4,
                textAlign = TextAlign.Center
            )
            // The faint circle and its 16dp padding form a halo around the ring. Both children are
            // 120dp and aligned at TopStart, so they overlap exactly, and the image is drawn over
            // the indicator.
            Box(
                modifier = Modifier
                    .background(Color(0xFF0050C0).copy(alpha = 0.06f), CircleShape)
                    .padding(16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                CircularProgressIndicator(Modifier.size(120.dp))
                // Read here during composition because the request builder lambda below is not
                // composable, and BlurTransformation needs a context.
                val context = LocalContext.current
                // Blurred preview of the photo inside the progress ring
                Image(
                    rememberCoilPainter(
                        request = uri,
                        requestBuilder = {
                            transformations(BlurTransformation(context, 25f))
                        }
                    ),
                    contentDescription = "",
                    modifier = Modifier
                        .size(120.dp)
                        .padding(6.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            }
            Text(
                stringResource(id = R.string.in_progress_wait),
                style = MaterialTheme.typography.body2,
                textAlign = TextAlign.Center
            )
        }
    }
}
