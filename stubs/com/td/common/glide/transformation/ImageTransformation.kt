// Stand-in for an outside image-loading library, used by the SDK's tests and tries.
package com.td.common.glide.transformation

import android.content.Context
import android.graphics.Bitmap

/** Scales a bitmap down to at most the screen width, keeping its aspect ratio. */
class ImageTransformation(context: Context) {
    private val maxWidth = context.resources.displayMetrics.widthPixels

    /** Returns [source], or a scaled-down copy if it is wider than the screen. */
    fun transform(source: Bitmap): Bitmap {
        if (maxWidth <= 0 || source.width <= maxWidth) return source
        val height = (source.height.toLong() * maxWidth / source.width).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(source, maxWidth, height, true)
    }
}
