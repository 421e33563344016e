/*
 * Callback that receives built profile entries with the trail's location and length.
 */
package com.raltaren.android.widget

import android.location.Location

interface ProfileListener {
  fun onProfileReady(entries: List<ProfileEntry>, location: Location, trailLength: Int)
}
