// Stand-in for Google Play services maps written for this project: a view that shows a GoogleMap
// (see GoogleMap.kt). getMapAsync hands the map over on the main thread. The lifecycle calls the
// real MapView needs are accepted; the stand-in has nothing to start or stop.
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.hypot

open class MapView : FrameLayout {
    private val map = GoogleMap(this)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context, options: GoogleMapOptions?) : super(context) {
        options?.let { map.mapType = it.mapType }
    }

    init {
        setWillNotDraw(false)
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onResume() {}
    fun onPause() {}
    fun onDestroy() {}

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        map.draw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y
                lastX = event.x; lastY = event.y
                dragging = false
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && hypot(event.x - downX, event.y - downY) > touchSlop) dragging = true
                if (dragging) map.panBy(event.x - lastX, event.y - lastY)
                lastX = event.x; lastY = event.y
            }
            MotionEvent.ACTION_UP -> if (dragging) map.cameraMoved() else map.tap(event.x, event.y)
        }
        return true
    }
}
