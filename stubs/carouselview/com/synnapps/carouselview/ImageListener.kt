// Stand-in for CarouselView (com.synnapps) written for this project: fills the image of a page.
package com.synnapps.carouselview

import android.widget.ImageView

fun interface ImageListener {
    fun setImageForPosition(position: Int, imageView: ImageView)
}
