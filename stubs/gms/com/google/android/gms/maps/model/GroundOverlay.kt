// Stand-in for Google Play services maps written for this project: an image laid on the map over
// given bounds, and the options it is made from.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class GroundOverlayOptions {
    internal var bounds: LatLngBounds? = null
        private set
    internal var image: BitmapDescriptor? = null
        private set

    fun positionFromBounds(bounds: LatLngBounds): GroundOverlayOptions = apply { this.bounds = bounds }
    fun image(imageDescriptor: BitmapDescriptor): GroundOverlayOptions = apply { image = imageDescriptor }
}

class GroundOverlay internal constructor(private val map: GoogleMap, options: GroundOverlayOptions) {
    internal val bounds = requireNotNull(options.bounds) { "Position has not been set" }
    internal val image = requireNotNull(options.image) { "Options doesn't have an image" }

    fun remove() {
        map.groundOverlays.remove(this)
        map.changed()
    }
}
