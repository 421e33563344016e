package com.raltaren.android.map

/**
 * Map padding in pixels, applied with GoogleMap.setPadding.
 */
data class MapPadding(val left: Int, val top: Int, val right: Int, val bottom: Int)
