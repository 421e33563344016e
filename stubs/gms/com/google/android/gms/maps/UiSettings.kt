// Stand-in for Google Play services maps written for this project: the map's UI settings. The
// stand-in draws no my-location button.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isMyLocationButtonEnabled: Boolean = true
}
