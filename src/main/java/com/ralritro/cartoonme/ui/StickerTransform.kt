/*
 * Coil transformation that draws the border drawable at its intrinsic size, then draws the input
 * picture scaled into an inner rectangle. The input goes back to the pool, and the pooled output
 * is returned.
 */
package com.ralritro.cartoonme.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import androidx.core.content.ContextCompat
import coil.bitmap.BitmapPool
import coil.size.Size
import coil.transform.Transformation
import com.ralritro.cartoonme.R

/**
 * Coil transformation that frames the image with the sticker border, at the border's size.
 */
class StickerTransform(val context: Context) : Transformation {

    override fun key(): String = "StickerTransform"

    override suspend fun transform(pool: BitmapPool, input: Bitmap, size: Size): Bitmap {
        val border = ContextCompat.getDrawable(context, R.drawable.social_sticker_border)!!
        val output = pool.get(border.intrinsicWidth, border.intrinsicHeight, Bitmap.Config.ARGB_8888)
        // The picture sits inside the border, a tenth of the width away from each edge.
        val inset = output.width / 10
        // For example, a 500x600 border gives an inset of 50, so the picture fills
        // (50,50)-(450,550), with the same inset on all four sides.
        Canvas(output).apply {
            border.setBounds(0, 0, width, height)
            border.draw(this)
            drawBitmap(input, null, Rect(inset, inset, width - inset, height - inset), Paint(Paint.FILTER_BITMAP_FLAG))
        }
        // The input bitmap is handed back to the pool after drawing, so it must not be used again.
        pool.put(input)
        return output
    }
}
