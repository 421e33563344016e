// Stand-in for Google Play services maps written for this project: the corners of the part of the
// map on screen, and the bounds that hold them.
package com.google.android.gms.maps.model

class VisibleRegion(
    @JvmField val nearLeft: LatLng,
    @JvmField val nearRight: LatLng,
    @JvmField val farLeft: LatLng,
    @JvmField val farRight: LatLng,
    @JvmField val latLngBounds: LatLngBounds
)
