package com.raltaren.android.widget

import com.raltaren.android.AppServices
import com.raltaren.android.model.Trail
import app.core.RealmProvider
import app.map.toAndroidLocation

/**
 * Reads the trail on the thread that runs it. If no trail has that id, the listener is never
 * called.
 */
class TrailProfileLoader(private val trailId: Int, private val listener: ProfileListener) : Runnable {

  override fun run() {
    // Open a Realm
    val realm = RealmProvider.openMainRealm(AppServices)
    try {
      // Look for the object by id
      val trail = realm.where(Trail::class.java).equalTo("id", trailId).findFirst() ?: return
      // Transform the route into profile points and get an Android location from the route
      val entries = trail.toProfilePoints().map { profilePoint ->
        // Create a new entry from the point
        ProfileEntry(profilePoint)
      }
      // Send the profile points to the listener
      listener.onProfileReady(entries, trail.toAndroidLocation(), trail.length)
    } finally {
      // Runs on early return and on exceptions too, so the Realm is always released.
      realm.close()
    }
  }

}
