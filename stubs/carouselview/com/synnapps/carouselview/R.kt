// Stand-in for CarouselView (com.synnapps) written for this project: the library's R class. In a
// real build the library's R names the app's merged resources, so its string app_name is the
// app's own.
package com.synnapps.carouselview

object R {
    object string {
        val app_name: Int = com.raltaren.android.R.string.app_name
    }
}
