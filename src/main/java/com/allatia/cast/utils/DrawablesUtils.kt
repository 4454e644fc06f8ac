/*
 * Converts a drawable to a bitmap, returning null for null, reusing a BitmapDrawable's own bitmap,
 * and otherwise rendering into a new ARGB_8888 bitmap.
 */
package com.allatia.cast.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

fun Drawable?.toBitmap(): Bitmap? {
    return when {
        this == null -> null
        this is BitmapDrawable -> this.bitmap
        else -> {
            // Drawables without an intrinsic size, such as plain colour fills reporting -1, are
            // drawn into a 1x1 bitmap instead.
            val bitmap = if (this.intrinsicWidth <= 0 || this.intrinsicHeight <= 0) {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) // Single color bitmap will be created of 1x1 pixel
            } else {
                Bitmap.createBitmap(this.intrinsicWidth, this.intrinsicHeight, Bitmap.Config.ARGB_8888)
            }
            val canvas = Canvas(bitmap)
            // This changes the drawable's own bounds, which stay changed after the call.
            this.setBounds(0, 0, canvas.width, canvas.height)
            this.draw(canvas)
            bitmap
        }
    }
}
