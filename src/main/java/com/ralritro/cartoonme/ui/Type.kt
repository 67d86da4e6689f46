/*
 * Defines the app's Material typography: h3, h4 and h5 are bold and use the title font, while the
 * other styles set only weight, size and sometimes letter spacing. Only body1 names a font family
 * outside the title font, the platform default, so the remaining styles take whatever family
 * Material assigns.
 */
package com.ralritro.cartoonme.ui

import androidx.compose.material.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Built once, when this file's top-level values initialize, and shared by the three heading styles
 * that use it.
 */
private val TitleFont = titleFont()

/**
 * Styles not listed here, such as h1, h2 and caption, keep Material's own defaults.
 */
val typography = Typography(
        h3 = TextStyle(
            fontFamily = TitleFont,
            fontWeight = FontWeight.Bold,
            fontSize = 36.sp
        ),
        h4 = TextStyle(
            fontFamily = TitleFont,
            fontWeight = FontWeight.Bold,
            fontSize = 30.sp
        ),
        h5 = TextStyle(
            fontFamily = TitleFont,
            fontWeight = FontWeight.Bold,
            fontSize = 22.sp
        ),
        h6 = TextStyle(
            fontWeight = FontWeight.Bold,
            fontSize = 24.sp,
            letterSpacing = 0.sp
        ),
        subtitle1 = TextStyle(
            fontWeight = FontWeight.Medium,
            fontSize = 20.sp
        ),
        subtitle2 = TextStyle(
            fontWeight = FontWeight.Medium,
            fontSize = 17.sp
        ),
        body1 = TextStyle(
            fontFamily = FontFamily.Default,
            fontWeight = FontWeight.Bold,
            fontSize = 22.sp,
            letterSpacing = 0.sp
        ),
        body2 = TextStyle(
            fontWeight = FontWeight.SemiBold,
            fontSize = 18.sp,
            letterSpacing = 0.sp
        ),
        button = TextStyle(
            fontWeight = FontWeight.SemiBold,
            fontSize = 17.sp
        ),
        overline = TextStyle(
            fontWeight = FontWeight.Normal,
            fontSize = 10.sp
        )
    )
