/*
 * Defines the app's Material theme from the gradient colours, the rounded shapes and the
 * typography, which ToonMeTheme applies around MainActivity's content. Also holds shared colours,
 * the title font, an Int-to-pixels conversion and per-build keys and ad ids. The flavour check
 * picks the caricature transformation only for the caricature build.
 */
package com.ralritro.cartoonme.ui

import android.content.res.Resources
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Shapes
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.ralritro.cartoonme.BuildConfig
import com.ralritro.cartoonme.R
import com.ralritro.cartoonme.ToonifyTransform

/**
 * Purple to blue, used by the buttons, the borders and the launcher background.
 */
val gradient = listOf(Color(0xFF9F6CFF), Color(0xFF4A7BE8))

/**
 * Circle behind the toolbar icons; dark enough for a white icon and light enough for a black one.
 */
val gray = Color(0xFF808080)

/**
 * Only the top corners are rounded, suiting sheets that rise from the bottom edge.
 */
val bottomSheetShape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)

/**
 * Colours not set here keep lightColors' defaults.
 */
private val colors = lightColors(
    primary = gradient[0],
    primaryVariant = gradient[1],
    secondary = gradient[1],
    onPrimary = Color.White,
    onSecondary = Color.White,
)

/**
 * small is the shape that Legal clips its links to, so changing it changes their ripple outline.
 */
private val shapes = Shapes(
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
)

@Composable
fun ToonMeTheme(content: @Composable () -> Unit) =
    MaterialTheme(colors = colors, typography = typography, shapes = shapes, content = content)

/**
 * Each call builds a new FontFamily from the bundled font.
 */
fun titleFont() = FontFamily(Font(R.font.marker_notes))

/**
 * Density-independent pixels to pixels of this screen.
 */
val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * The settings of this build's flavour (BuildConfig.FLAVOR). Keys are placeholders.
 */
fun appTransformation() =
    if (BuildConfig.FLAVOR == "caricature") ToonifyTransform.caricature else ToonifyTransform.toonify

fun revenueCatKey() = "YOUR_REVENUECAT_API_KEY"

fun revenueCatOffering() = "default"

fun appLovinAdId() = "YOUR_APPLOVIN_REWARDED_AD_UNIT_ID"

fun interstitial(): String? = "YOUR_APPLOVIN_INTERSTITIAL_AD_UNIT_ID"
