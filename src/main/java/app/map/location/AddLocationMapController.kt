/*
 * Runs an add-location map screen. When the view binds, it requests high-accuracy location
 * updates, moves the camera to each fix, and starts a 15-second timer that shows an error if no
 * fix has come. Each fix's accuracy decides the next step: under 50 meters a detail controller is
 * pushed, whose submit callback saves the fix for the model in the arguments, and otherwise any
 * detail controller is cleared. The stored location, the update subscription and the timer are
 * shared by locateUser, showLocationError and the callbacks.
 */
package app.map.location

import timber.log.Timber
import io.reactivex.Flowable

import io.reactivex.android.schedulers.AndroidSchedulers

import io.reactivex.disposables.Disposable

import android.location.Location
import android.os.Bundle
import android.view.View
import app.auth.TrackedScreen
import app.common.disposeIfNotDisposed
import app.map.toLatLng
import app.controller.ControllerParams
import app.controller.ImmersiveController
import app.core.AnalyticsScreen
import app.map.LocationUpdates
import app.map.toCoreLocation
import app.sync2.UserDataWriter
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.ModelType
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import units.FormatStyle
import units.MeasurementFormatter
import units.MeasurementType

class AddLocationMapController : MapController, AddLocationDetailController.Listener {

    /**
     * Latest location from the update stream; it stays null until an event carries a fix, and both
     * the timeout check and onSubmit read it.
     */
    var location: Location? = null

    var timeoutTimer: Disposable? = null
        private set
    val modelId: Int
    private val modelTitle: String?
    val modelType: ModelType

    constructor(args: Bundle) : super(args) {
        modelId = args.getInt(MODEL_ID_KEY, 0)
        modelTitle = args.getString(MODEL_TITLE_KEY, "")
        // An unknown stored name makes valueOf throw, so any value that is not a valid ModelType
        // falls back to Area.
        modelType = try {
            ModelType.valueOf(args.getString(MODEL_TYPE_KEY, ModelType.Area.toString()))
        } catch (e: Exception) {
            ModelType.Area
        }

    }

    override fun createViewModel(): ControllerParams {
        return ControllerParams(
                title = "Add Location",
                showBar = true)
    }

    /**
     * Both the earlier subscription and the earlier timer are disposed first, so repeated calls
     * never leave two streams or two timers writing the same state.
     */
    override fun locateUser(force: Boolean) {

        locationDisposable?.disposeIfNotDisposed()
        timeoutTimer?.disposeIfNotDisposed()

        showMessage("Loading", true, color = MapController.MessageColor.Red)

        // Without an activity no updates are requested, but the timer below still starts, so the
        // error appears after 15 seconds.
        activity?.let { currentActivity ->

            locationDisposable = LocationUpdates.requestLocationUpdates(currentActivity,
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .subscribe { event ->
                        location = event.location

                        // An event with a null location shows the error at once, which also stops
                        // this subscription and the timer.
                        event.location?.let { location ->
                            val currentZoom = mapView?.googleMap?.cameraPosition?.zoom ?: 0.5f
                            val zoomWanted = 17.0f
                            // Zoom only goes up: a camera at 10 moves to 17, while one already at
                            // 19 stays at 19.
                            val zoomLevel = Math.max(zoomWanted, currentZoom)
                            val coordinate = location.toCoreLocation().toLatLng()

                            val update = CameraUpdateFactory.newLatLngZoom(
                                    coordinate, zoomLevel)

                            mapView?.googleMap?.animateCamera(update)
                            // The fix is the map's place: its first layout doesn't frame the default view over it.
                            mapView?.centeredOnLocation = true

                            showAccuracy(location.accuracy)

                        } ?: showLocationError()
                    }
        }

        // Give up waiting for a location fix after 15 seconds
        timeoutTimer = Flowable.timer(15, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The timer fires once, and the field is disposed so later calls see it as
                    // finished.
                    timeoutTimer?.disposeIfNotDisposed()

                    // Any stored fix counts, even an inaccurate one, so a poor reading still
                    // prevents the timeout error.
                    if (location == null) {
                        showLocationError()
                    }
                }

    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // Disposes the timeout so it cannot push the error controller after the view has left.
        timeoutTimer?.disposeIfNotDisposed()
    }

    /**
     * Stops both the updates and the timer so nothing fires again, then pushes an error controller
     * that calls back into this listener.
     */
    fun showLocationError() {
        showMessage(activity?.resources?.getString(R.string.location_error) ?: "", false, true,
                MapController.MessageColor.Red)
        locationDisposable?.disposeIfNotDisposed()
        timeoutTimer?.disposeIfNotDisposed()
        AddLocationErrorController().let {
            it.setListener(this)
            showController(it)
        }
    }

    override fun getTrackedScreen(): TrackedScreen = AnalyticsScreen.SubmitLocation

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        locateUser(true)
    }

    fun showAccuracy(accuracy: Float) {
        // Accuracy is formatted as an Elevation measurement in the user's preferred unit system.
        val value = MeasurementFormatter(MeasurementType.Elevation, AppPreferences.measurementSystem, FormatStyle.Short, null)
                .formatValue(accuracy.toDouble(), true, 0, 0)

        // The check is strict: 49.9 meters shows the detail form, and exactly 50 clears it.
        if (accuracy < ACCURACY_THRESHOLD_METERS) {
            showMessage(activity?.resources?.getString(R.string.accuracy_description, value) ?: "", false, true,
                    MapController.MessageColor.Red)
            // The detail controller is pushed only once, and later accurate fixes just refresh the
            // message.
            if (!detailRouter.hasRootController()) {
                showController(AddLocationDetailController.Factory.create(modelTitle!!, modelType).let {
                    it.setListener(this)
                    it
                })
            }
        } else {
            showMessage(activity?.resources?.getString(R.string.accuracy_threshold_description, value) ?: "",
                    true, true, MapController.MessageColor.Red)

            if (detailRouter.hasRootController()) {
                // An empty backstack removes the detail form, so submitting is not offered while
                // accuracy is poor.
                detailRouter.setBackstack(emptyList(), null)
            }
        }
    }

    override fun onSubmit() {

        // Nothing happens without a fix. Otherwise the save runs on the IO scope, and the screen
        // is popped on the main scope even when the save returns an error, which is only logged.
        location?.let { loc ->
            AppServices.mainScope.async {
                val error = AppServices.ioScope.async {
                    UserDataWriter.saveUserLocation(modelId, modelType, loc)
                }.await()

                if (error != null) {
                    Timber.e(error, "Error submitting location")
                }

                (parentController as? ImmersiveController)?.popController()
            }
        }

    }

    override fun onCancel() {
        (parentController as? ImmersiveController)?.popController()
    }

    companion object {

        private val MODEL_ID_KEY = "MODEL_ID"
        private val MODEL_TYPE_KEY = "MODEL_TYPE"
        private val MODEL_TITLE_KEY = "MODEL_TITLE"

        /**
         * These getters expose the private keys so AddLocationScreen can build arguments that the
         * constructor reads back.
         */
        fun getModelIdKey(): String {
            return MODEL_ID_KEY
        }

        fun getModelTypeKey(): String {
            return MODEL_TYPE_KEY
        }

        fun getModelTitleKey(): String {
            return MODEL_TITLE_KEY
        }

        /**
         * Measured in meters and compared with Location.accuracy.
         */
        private val ACCURACY_THRESHOLD_METERS = 50
    }
}
