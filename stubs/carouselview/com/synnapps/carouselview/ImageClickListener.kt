// Stand-in for CarouselView (com.synnapps) written for this project: told of a tap on a page.
package com.synnapps.carouselview

fun interface ImageClickListener {
    fun onClick(position: Int)
}
