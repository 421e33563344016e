package app.routefinder

import android.content.Context
import android.widget.LinearLayout

/**
 * Shows the filter chips in filterButtonsLayout and is told which chip's filter the user removed.
 */
interface RouteFinderView {

    fun getContext(): Context?

    val filterButtonsLayout: LinearLayout?

    fun onMinStarsRemoved()

    fun onPitchesRemoved()

    fun onSortRemoved()

    fun onGroupByAreaRemoved()

    fun onTypeRemoved()
}
