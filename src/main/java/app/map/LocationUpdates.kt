package app.map

import io.reactivex.android.schedulers.AndroidSchedulers
import android.content.Context
import android.location.Location
import com.google.android.gms.location.LocationRequest
import java.util.concurrent.TimeUnit.SECONDS
import io.reactivex.Observable
import pl.charmas.android.reactivelocation2.ReactiveLocationProvider

object LocationUpdates {

    private const val DEFAULT_PRIORITY = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
    private const val DEFAULT_INTERVAL = 1L
    private const val DEFAULT_EXPIRATION = 10L

    /**
     * Provides an observable that emits [LocationUpdate] instances when the location has been
     * updated
     *
     * @param context Current context to be used to access location services
     * @param priority Google play services location priority
     * @param intervalSeconds Interval at which to receive updates. See [LocationRequest.setInterval]
     * @param timeoutSeconds Duration in seconds until observable times out with an empty update
     * @param expirationSeconds Update requests are valid for this many seconds
     * @param startWithEmpty If true, will emit an empty value immediately upon subscription
     * @param emptyOnError If true, will emit an empty value rather than an error
     */
    fun requestLocationUpdates(
        context: Context,
        priority: Int = DEFAULT_PRIORITY,
        intervalSeconds: Long = DEFAULT_INTERVAL,
        timeoutSeconds: Long? = null,
        expirationSeconds: Long? = DEFAULT_EXPIRATION,
        startWithEmpty: Boolean = false,
        emptyOnError: Boolean = true
    ): Observable<LocationUpdate> {
        // The request takes milliseconds, so the default of 1 second becomes 1000 ms.
        val repeatInterval = SECONDS.toMillis(intervalSeconds)

        var locationRequest = LocationRequest.create()
            .setPriority(priority)
            .setInterval(repeatInterval)

        // A null expiration leaves the request without an expiration. The default of 10 seconds
        // becomes 10000 ms.
        if (expirationSeconds != null) {
            locationRequest = locationRequest
                .setExpirationDuration(SECONDS.toMillis(expirationSeconds))
        }

        var source = ReactiveLocationProvider(context)
            .getUpdatedLocation(locationRequest)
            .map(LocationMapper)

        // The timeout, with an empty LocationUpdate as its fallback, is applied only when
        // timeoutSeconds is not null.
        if (timeoutSeconds != null) {
            source = source.timeout(
                timeoutSeconds,
                SECONDS,
                AndroidSchedulers.mainThread(),
                Observable.just(LocationUpdate(null))
            )
        }

        if (startWithEmpty) {
            source = source
                .startWith(LocationUpdate(null))
                .distinctUntilChanged()
        }

        // Any Throwable becomes an update with a null location, so the error itself is lost.
        if (emptyOnError) {
            source = source.onErrorReturn(EmptyUpdateOnError)
        }

        return source.observeOn(AndroidSchedulers.mainThread())
    }

    private val EmptyUpdateOnError: (Throwable) -> LocationUpdate = { LocationUpdate(null) }

    private val LocationMapper: (Location) -> LocationUpdate = { location -> LocationUpdate(location) }

    /**
     * Exposes the default expiration in seconds, which is 10.
     */
    val defaultExpiration: Long
        get() = DEFAULT_EXPIRATION
}
