// Stand-in for Google Play services maps written for this project: an image for a marker or a
// ground overlay, kept as a bitmap (fromBitmap copies it, so the caller may recycle its own) or as
// a drawable resource read when the map first draws it.
package com.google.android.gms.maps.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas

class BitmapDescriptor internal constructor(private var bitmap: Bitmap?, private val resourceId: Int) {
    internal fun bitmap(context: Context): Bitmap? {
        if (bitmap == null && resourceId != 0) {
            val drawable = context.getDrawable(resourceId) ?: return null
            val width = drawable.intrinsicWidth.coerceAtLeast(1)
            val height = drawable.intrinsicHeight.coerceAtLeast(1)
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                drawable.setBounds(0, 0, width, height)
                drawable.draw(Canvas(it))
            }
        }
        return bitmap
    }
}

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap): BitmapDescriptor =
        BitmapDescriptor(image.copy(image.config ?: Bitmap.Config.ARGB_8888, false), 0)

    @JvmStatic
    fun fromResource(resourceId: Int): BitmapDescriptor = BitmapDescriptor(null, resourceId)
}
