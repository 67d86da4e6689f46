/*
 * Modifier extensions that paint gradients. One fills the area behind the content, and the others
 * draw a gradient border whose brush depends on the element's measured size. gradientBorder keeps
 * that size in remembered state and rebuilds the brush whenever the size or the colors change.
 */
package com.ralritro.cartoonme.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.ralritro.cartoonme.ui.gradient

/**
 * drawWithCache keeps the brush between draws. With no start or end given, linearGradient uses its
 * default offsets, and the rectangle fills the whole draw area.
 */
fun Modifier.horizontalGradientBackground(colors: List<Color>): Modifier = drawWithCache {
    val brush = Brush.linearGradient(
        colors = colors,
    )
    onDrawBehind {
        drawRect(
            brush = brush,
        )
    }
}
    
fun Modifier.diagonalGradientBorder(
    colors: List<Color> = gradient,
    borderSize: Dp = 2.dp,
    shape: Shape = RoundedCornerShape(50)
): Modifier {
    // The gradient runs corner to corner: for a 200x50 element it goes from (0, 0) to (200, 50).
    return gradientBorder(
        colors = colors,
        borderSize = borderSize,
        shape = shape,
        brushProvider = { gradientColors, size ->
            Brush.linearGradient(
                colors = gradientColors,
                start = Offset(0f, 0f),
                end = Offset(size.width.toFloat(), size.height.toFloat())
            )
        }
    )
}

fun Modifier.gradientBorder(
    colors: List<Color>,
    borderSize: Dp = 2.dp,
    shape: Shape,
    brushProvider: (List<Color>, IntSize) -> Brush
): Modifier = composed {
    // The size starts at zero, so the first brush is built for a 0x0 area. Once onSizeChanged
    // stores the real size, the remember keys rebuild the brush.
    val size = remember { mutableStateOf(IntSize.Zero) }

    val gradientBrush: Brush = remember(colors, size.value) {
        brushProvider(colors, size.value)
    }

    this.onSizeChanged { size.value = it }
        .then(Modifier.border(borderSize, gradientBrush, shape))
}
