// Stand-in for Google Play services maps written for this project: told when a MapView's map is
// ready (MapView.getMapAsync).
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
