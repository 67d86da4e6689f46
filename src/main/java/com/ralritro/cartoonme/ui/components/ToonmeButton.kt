/*
 * Reusable Compose buttons that share one pattern: each builds a Modifier chain (size, clip,
 * background, clickable) and passes it to a Surface, Box or Button that draws the caller's
 * content. SharingButton and ToolbarIconButton are circular icon buttons, ToonButton is a
 * full-width black Material button, and ToonmeButton is a gradient pill that switches its gradient
 * and content colour on the enabled flag. The two previews render ToonmeButton with a text label.
 */
package com.ralritro.cartoonme.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralritro.cartoonme.ui.gradient
import com.ralritro.cartoonme.ui.gray

@Composable
fun SharingButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    color: Color = MaterialTheme.colors.surface,
    image:  @Composable () -> Unit,
) {
    // The caller's modifier comes first, then a fixed 50dp size; clipping before clickable keeps
    // the ripple inside the circle.
    val modifier_ = modifier.then(Modifier.size(50.dp)).clip(CircleShape).clickable(onClick = onClick)
    Surface(
        modifier = modifier_,
        shape = CircleShape,
        color = color,
        content = image
    )
}

@Composable
fun ToolbarIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: @Composable () -> Unit
) {
    // Padding follows size, so the gray circle and the click area are the inner 32dp (48 - 2 × 8),
    // not the full 48dp.
    val baseModifier: Modifier = modifier
        .size(48.dp)
        .padding(8.dp)
        .background(gray, shape = CircleShape)
        .clickable(enabled = enabled, onClick = onClick)

    Box(
        modifier = baseModifier,
        contentAlignment = Alignment.Center
    ) {
        icon()
    }
}

/**
 * Corner size 50 is a percentage, so the ends are fully rounded at any height; it is the default
 * shape for ToonmeButton.
 */
private val ButtonShape = RoundedCornerShape(50)

@Composable
fun ToonButton(text: String, onClick: () -> Unit) {
    // This uses CircleShape rather than ButtonShape; on a wide button both give rounded ends.
    val buttonShape = CircleShape
    // The padding follows fillMaxWidth, so the button spans the width minus 20dp on each side.
    val fillWithHorizontalPadding = Modifier.fillMaxWidth().padding(horizontal = 20.dp)
    val contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp)
    val buttonColors = ButtonDefaults.buttonColors(
        backgroundColor = Color.Black,
        contentColor = Color.White
    )

    Button(
        onClick,
        fillWithHorizontalPadding,
        shape = buttonShape,
        colors = buttonColors,
        contentPadding = contentPadding
    ) {
        Text(text, fontSize = 26.sp)
    }
}

@Composable
fun ToonmeButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonShape,
    border: BorderStroke? = null,
    backgroundGradient: List<Color> = gradient,
    disabledBackgroundGradient: List<Color> = gradient,
    contentColor: Color = Color.White,
    disabledContentColor: Color = Color.White,
    contentPadding: PaddingValues = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
    content: @Composable RowScope.() -> Unit
) {
    // The clip comes before the gradient so the gradient is drawn only inside the shape. The
    // disabled gradient shows only when enabled is false; by default it is the same list as the
    // enabled one.
    val modifier_ = modifier
        .clip(shape)
        .horizontalGradientBackground(
            if (enabled) backgroundGradient
            else disabledBackgroundGradient
        )
        .clickable(enabled = enabled, onClick = onClick) // Handles the click

    // A transparent colour lets the gradient from modifier_ show through. The shape is passed
    // again so the border follows the same outline.
    Surface(
        modifier = modifier_,
        shape =  shape,
        color = Color.Transparent,
        contentColor = if (enabled) contentColor else disabledContentColor,
        border =  border,
    ) {
        // The button typography applies to any Text in the content that does not set its own
        // style.
        ProvideTextStyle(MaterialTheme.typography.button) {
            // The minimum size matches Material button defaults. fillMaxWidth centres the content
            // across the whole width the caller allows.
            Row(
                Modifier.defaultMinSize(
                    minWidth = ButtonDefaults.MinWidth,
                    minHeight = ButtonDefaults.MinHeight
                ).fillMaxWidth().padding(contentPadding),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                content = content
            )
        }
    }
}

@Preview
@Composable
fun PreviewButton() = ToonmeButton(
    onClick = {}
) {
    Text(
        text = "Save",
        modifier = Modifier.padding(horizontal = 0.dp)
    )
}

@Preview
@Composable
fun PreviewButtonDisabled() = ToonmeButton(
    onClick = {}, modifier = Modifier.alpha(0.3f)
) {
    Text(
        text = "Preview",
        modifier = Modifier.padding(horizontal = 0.dp)
    )
}
