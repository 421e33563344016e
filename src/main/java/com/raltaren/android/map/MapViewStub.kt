/*
 * A plain View that offers the same constructors, properties and onMap* methods as MapView but
 * never creates a map. Its framing and map-type methods do nothing, and its lifecycle methods only
 * record state. Its checks are stricter than MapView's: resume while already resumed throws, pause
 * is accepted only from resume, and destroy only from pause, with no intermediate steps filled in.
 */
package com.raltaren.android.map

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import net.daldetra.aputils.utils.Location

class MapViewStub : View {

    /**
     * Advanced by the onMap* methods and checked before each change.
     */
    var state: MapViewLifecycleState? = null

    var listener: MapViewListener? = null
    var googleMap: GoogleMap? = null

    var areaId: Int? = null
    var mapPadding: MapPadding = MapPadding(0, 0, 0, 0)

    // Initialization

    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize()
    }

    /**
     * The options are ignored; unlike MapView, no lite flag is read.
     */
    constructor(context: Context, mapOptions: GoogleMapOptions) : super(context) {
        initialize()
    }

    fun initialize() {

    }

    // Lifecycle

    fun onMapCreate(savedInstanceState: Bundle?) {
        if (state != null) {
            throw IllegalStateException("onCreate from $state")
        } else {
            state = MapViewLifecycleState.OnCreate
        }
    }

    fun onMapResume() {
        if (state == MapViewLifecycleState.OnCreate || state == MapViewLifecycleState.OnPause) {
            state = MapViewLifecycleState.OnResume
        } else {
            throw IllegalStateException("onResume from $state")
        }
    }

    fun onMapPause() {
        if (state == MapViewLifecycleState.OnDestroy) return
        if (state == MapViewLifecycleState.OnPause) return
        if (state == MapViewLifecycleState.OnResume) {
            state = MapViewLifecycleState.OnPause
        } else {
            throw IllegalStateException("onPause from $state")
        }
    }

    fun onMapDestroy() {
        if (state == MapViewLifecycleState.OnPause) {
            state = MapViewLifecycleState.OnDestroy
        } else {
            throw IllegalStateException("onDestroy from $state")
        }
    }

    // Map Framing

    fun centerOnLocation(location: Location, includingAreas: Boolean) {

    }

    fun updateBottomPadding(bottom: Int) {

    }

    // Map Type

    fun updateMapType(type: Int) {

    }

    // Statics

    companion object {
        private val defaultBounds = LatLngBounds(LatLng(8.450730000214477, -127.38305144011973), LatLng(69.00242171306705, -72.41524323821068))
    }
}
