// Stand-in for Android-ReactiveLocation2 written for this project: the real one asks the fused
// location provider of the Play services app, which can't be had here. This one answers from
// Android's LocationManager (which Robolectric lets a test set): the provider is picked from the
// request's priority (high accuracy: GPS first; balanced and low power: network first; no power:
// passive), falling back to any enabled provider. Each subscription first emits the provider's
// last known location, if any, then every update; it completes after the request's number of
// updates and stops listening (without completing) when the request expires. A missing
// permission reaches the subscriber as a SecurityException; with no provider enabled nothing is
// emitted (the fused provider too stays silent while location is off).
package pl.charmas.android.reactivelocation2

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.location.LocationRequest
import io.reactivex.Observable

class ReactiveLocationProvider(private val ctx: Context) {

    fun getUpdatedLocation(locationRequest: LocationRequest): Observable<Location> = Observable.create { emitter ->
        val manager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = pickProvider(manager, locationRequest.priority) ?: return@create
        val handler = Handler(Looper.getMainLooper())
        var remaining = locationRequest.numUpdates
        lateinit var listener: LocationListener
        val deliver = { location: Location ->
            if (!emitter.isDisposed && remaining > 0) {
                remaining--
                emitter.onNext(location)
                if (remaining == 0) {
                    manager.removeUpdates(listener)
                    emitter.onComplete()
                }
            }
        }
        listener = LocationListener { deliver(it) }
        manager.getLastKnownLocation(provider)?.let(deliver)
        if (remaining == 0) return@create
        manager.requestLocationUpdates(provider, locationRequest.interval, 0f, listener, Looper.getMainLooper())
        val expire = Runnable { manager.removeUpdates(listener) }
        val untilExpiry = locationRequest.expirationTime - SystemClock.elapsedRealtime()
        if (untilExpiry < Long.MAX_VALUE / 2) handler.postDelayed(expire, untilExpiry.coerceAtLeast(0))
        emitter.setCancellable {
            handler.removeCallbacks(expire)
            manager.removeUpdates(listener)
        }
    }

    private fun pickProvider(manager: LocationManager, priority: Int): String? {
        val preferred = when (priority) {
            LocationRequest.PRIORITY_HIGH_ACCURACY -> listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            LocationRequest.PRIORITY_NO_POWER -> listOf(LocationManager.PASSIVE_PROVIDER)
            else -> listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
        }
        val enabled = manager.getProviders(true)
        return preferred.firstOrNull { it in enabled } ?: enabled.firstOrNull()
    }
}
