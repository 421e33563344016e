package app.map

import android.location.Location

/**
 * Wraps a location that may be null, where null is an empty update. Equality and hash depend on
 * location alone, so two empty updates are equal.
 */
class LocationUpdate(val location: Location?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocationUpdate) return false

        if (location != other.location) return false

        return true
    }

    override fun hashCode(): Int {
        // An empty update hashes to 0.
        return location?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "LocationUpdate(location=$location)"
    }
}
