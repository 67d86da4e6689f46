/*
 * Lists the available styles, pairing each with an accent colour, a name string and sample
 * before-and-after drawables.
 */
package com.ralritro.cartoonme

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

enum class ToonifyTransform(
    val color: Color,
    @StringRes
    val displayName: Int,
    @DrawableRes
    val sourceImage: Int,
    @DrawableRes
    val resultImage: Int,
) {
    /**
     * Colour literals are ARGB, so the leading FF makes each accent fully opaque.
     */
    toonify(Color(0xFF9F6CFF), R.string.pick_style_toonify, R.drawable.cartoon_source, R.drawable.cartoon_result),
    caricature(Color(0xFFADC9F8), R.string.pick_style_caricature, R.drawable.horror_source, R.drawable.horror_result),
}
