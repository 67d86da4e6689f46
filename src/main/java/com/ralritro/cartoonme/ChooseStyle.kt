/*
 * Builds a full-screen Compose screen that lists every ToonifyTransform as a tappable card.
 * ChooseStyle stacks a toolbar above Styles, inside a Surface padded for the status and navigation
 * bars. Styles lays out one StyleCell per enum value in a LazyColumn, and a tap on a cell passes
 * its transform to onTransformation, while the toolbar's back button calls onBack. Nothing here
 * holds state; every choice leaves through these two callbacks. Two previews render a single cell
 * and an empty themed screen.
 */
package com.ralritro.cartoonme

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.ralritro.cartoonme.ui.ToonMeTheme
import com.ralritro.cartoonme.ui.appTransformation
import com.ralritro.cartoonme.ui.components.ToolbarIconButton
import com.google.accompanist.insets.navigationBarsPadding
import com.google.accompanist.insets.statusBarsPadding

@Composable
fun ChooseStyle(
    onBack: () -> Unit,
    onTransformation: (ToonifyTransform) -> Unit
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colors.background) {
        Column(
            modifier = Modifier
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(start = 12.dp, end = 12.dp, bottom = 24.dp)
        ) {
            Toolbar(onBack)
            // weight(1f) gives the list all the height left under the 50dp toolbar, so the list
            // scrolls inside that space instead of pushing past the bottom padding.
            Styles(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                onTransformation = onTransformation
            )
        }
    }
}

@Composable
fun Styles(
    modifier: Modifier,
    onTransformation: (ToonifyTransform) -> Unit
) {
    LazyColumn(modifier = modifier, contentPadding = PaddingValues(top = 20.dp, bottom = 20.dp)) {
        // Cells appear in the enum's declaration order from values(). A new constant is listed
        // automatically, so it must supply a color, displayName, sourceImage and resultImage.
        items(ToonifyTransform.values().toList()) {
            StyleCell(it, onTransformation)
        }
    }
}

@Composable
fun StyleCell(
    toonifyTransform: ToonifyTransform,
    onTransformation: (ToonifyTransform) -> Unit
) {
    // The aspect ratio ties height to width, so a 295dp-wide card is 100dp tall. Clipping comes
    // before clickable, so the touch ripple stays inside the medium shape.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
            .aspectRatio(2.95f)
            .clip(MaterialTheme.shapes.medium)
            .clickable { onTransformation(toonifyTransform) },
        backgroundColor = toonifyTransform.color,
        contentColor = Color.White
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.Top
        ) {

            // This is the Row's only weighted child, so it takes whatever width the circle, result
            // image and arrow leave. The label sits near the top because the Row aligns to Top.
            Text(
                stringResource(toonifyTransform.displayName),
                modifier = Modifier.weight(0.37f).padding(top = 15.dp),
                style = MaterialTheme.typography.h6
            )

            // The circle is 54% of the row's height and square, with a translucent white fill and
            // a white ring. The source image is centred inside it at its own size.
            Box(
                modifier = Modifier
                    .fillMaxHeight(0.54f)
                    .aspectRatio(1f)
                    .align(Alignment.CenterVertically)
                    .background(Color(0x7CFFFFFF), CircleShape)
                    .border(2.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = toonifyTransform.sourceImage),
                    contentDescription = ""
                )
            }

            // The result image takes the full row height and an equal width, so in a 100dp-tall
            // card it is 100dp square.
            Image(
                painter = painterResource(id = toonifyTransform.resultImage),
                contentDescription = "",
                modifier = Modifier
                    .fillMaxHeight()
                    .aspectRatio(1f),
                contentScale = ContentScale.FillHeight
            )

            // The arrow overrides the Row's Top alignment to sit vertically centred like the
            // circle.
            Icon(
                imageVector = Icons.Rounded.ArrowForward,
                contentDescription = "",
                modifier = Modifier.align(Alignment.CenterVertically)
            )
        }
    }
}

@Preview
@Composable
fun PreviewCell() {
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The empty trailing lambda is the onTransformation callback, so tapping the previewed
        // cell does nothing.
        StyleCell(appTransformation()) {

        }
    }
}

@Preview(showSystemUi = true, showBackground = true)
@Composable
fun PreviewChooseStyle() {
    // The theme has no content, so this preview shows only the system UI and background.
    ToonMeTheme() {
    }
}

@Composable
private fun Toolbar(onBack: () -> Unit) {
    // A Box lets the title overlap the back button, so the title is centred across the full width
    // whatever the button's size.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
    ) {
        ToolbarIconButton(onBack) {
            Icon(
                imageVector = Icons.Rounded.ArrowBack,
                contentDescription = ""
            )
        }
        Text(
            "Choose Quality",
            modifier = Modifier.align(Alignment.Center),
            style = MaterialTheme.typography.h6
        )
    }
}
