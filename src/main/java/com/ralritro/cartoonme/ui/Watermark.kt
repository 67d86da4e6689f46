/*
 * A Coil transformation that stamps the app name near the bottom-right corner of each image it
 * processes. The constructor picks the typeface once. transform then copies the input into a
 * pooled bitmap of the same size and config, draws the text over it, and returns the input to the
 * pool.
 */
package com.ralritro.cartoonme.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextPaint

import androidx.core.content.res.ResourcesCompat

import coil.bitmap.BitmapPool
import coil.size.Size
import coil.transform.Transformation

import com.ralritro.cartoonme.R

class Watermark(val context: Context) : Transformation {

    private val textPaint = TextPaint()

    /**
     * Loading a font from resources this way needs API 26, so older devices keep the paint's
     * default typeface.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val markerNotesFont = context.resources.getFont(R.font.marker_notes)
            textPaint.typeface = markerNotesFont
        }
    }

    /**
     * Coil builds cache keys from this value, and because it is constant every Watermark instance
     * counts as the same transformation.
     */
    override fun key(): String = "Watermark"

    override suspend fun transform(pool: BitmapPool, input: Bitmap, size: Size): Bitmap {
        val outWidth = input.width
        val outHeight = input.height

        // Create a output bitmap and canvas to draw watermark. It is mutable
        val output = pool.get(outWidth, outHeight, input.config)

        // The text is measured with the same paint used to draw it, so its pixel width and height
        // can set how far the text sits from the corner.
        val bounds = Rect()
        context.getString(R.string.app_name).let { textPaint.getTextBounds(it, 0, it.length, bounds) }

        Canvas(output).apply {
            drawBitmap(input, 0f, 0f, Paint())
            // The x value is the text's left edge and the y value is its baseline. Each is pulled
            // in from the right or bottom edge by the measured text size plus 10.dp.
            drawText(
                context.getString(R.string.app_name),
                (outWidth - bounds.width() - 10.dp).toFloat(),
                (outHeight - bounds.height() - 10.dp).toFloat(),
                textPaint
            )
        }
        // Make sure to return the input to the pool
        // since you no longer have access to it.
        pool.put(input)

        return output
    }

    private fun getMaskDrawable(context: Context): Drawable {

        return ResourcesCompat.getDrawable(
            context.resources,
            R.drawable.cartoonme_logo,
            null
        ) ?: throw IllegalArgumentException("maskId is invalid")
    }
}
