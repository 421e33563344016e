// Stand-in for Google Play services maps written for this project: the stand-in map needs no
// Play services, so initializing always succeeds.
package com.google.android.gms.maps

import android.content.Context
import com.google.android.gms.common.ConnectionResult

object MapsInitializer {
    @JvmStatic
    @Synchronized
    fun initialize(context: Context): Int = ConnectionResult.SUCCESS
}
