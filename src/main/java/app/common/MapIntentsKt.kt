/*
 * Converts a Location's x/y to a LatLng and opens an external map at a point through a labelled
 * geo: URI.
 */
package app.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import logging.Logger
import app.geo.CoordinateConverter
import com.google.android.gms.maps.model.LatLng
import net.daldetra.aputils.utils.Location

fun Location.toLatLng(): LatLng {
    return LatLng(CoordinateConverter.yToLatitude(this.y), CoordinateConverter.xToLongitude(this.x))
}

fun Context.openDrivingDirections(location: LatLng, name : String) {
    try {
        // The label is encoded as one query value, so spaces or commas in the name can't break the
        // URI.
        val label = Uri.encode(location.latitude.toString() + "," + location.longitude + "(" + name + ")")
        val uri = Uri.parse("geo:" + location.latitude + "," + location.longitude + "?q=" + label)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    } catch (e: Exception) {
        // Failures, such as no app handling the intent, are logged and not thrown.
        Logger.error(e, "Error launching driving directions")
    }
}
