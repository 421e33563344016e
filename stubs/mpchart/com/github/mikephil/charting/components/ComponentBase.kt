// Stand-in for MPAndroidChart 3.0.x written for this project: the parts of a chart (axes, legend,
// description) and their settings. Defaults are the library's: axes draw labels, grid lines and
// an axis line; six labels on "round" values unless a forced count is set.
package com.github.mikephil.charting.components

import android.graphics.Color
import android.graphics.DashPathEffect
import com.github.mikephil.charting.formatter.IAxisValueFormatter

abstract class ComponentBase {
    var isEnabled = true
    var textColor = Color.BLACK
}

abstract class AxisBase : ComponentBase() {
    internal var drawGridLines = true
    internal var drawAxisLine = true
    internal var drawLabels = true
    internal var labelCount = 6
    internal var forceLabels = false
    internal var gridDash: DashPathEffect? = null
    internal var customMinimum = false
    internal var customMaximum = false
    internal var computedMinimum = 0f
    internal var computedMaximum = 0f

    var valueFormatter: IAxisValueFormatter = IAxisValueFormatter { value, _ ->
        if (value == value.toLong().toFloat()) value.toLong().toString() else String.format("%.1f", value)
    }

    var axisLineColor = Color.GRAY

    var axisMinimum: Float
        get() = computedMinimum
        set(value) {
            customMinimum = true
            computedMinimum = value
        }

    var axisMaximum: Float
        get() = computedMaximum
        set(value) {
            customMaximum = true
            computedMaximum = value
        }

    fun setDrawGridLines(enabled: Boolean) {
        drawGridLines = enabled
    }

    fun setDrawAxisLine(enabled: Boolean) {
        drawAxisLine = enabled
    }

    fun setDrawLabels(enabled: Boolean) {
        drawLabels = enabled
    }

    fun setLabelCount(count: Int) {
        labelCount = count.coerceIn(2, 25)
        forceLabels = false
    }

    fun setLabelCount(count: Int, force: Boolean) {
        setLabelCount(count)
        forceLabels = force
    }

    fun enableGridDashedLine(lineLength: Float, spaceLength: Float, phase: Float) {
        gridDash = DashPathEffect(floatArrayOf(lineLength, spaceLength), phase)
    }
}

class XAxis : AxisBase() {
    var position = XAxisPosition.TOP

    enum class XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }
}

/** Space above and below the data is in percent of the data's range, as in the library. */
class YAxis(internal val axisDependency: AxisDependency) : AxisBase() {
    internal var labelPosition = YAxisLabelPosition.OUTSIDE_CHART
    internal var spaceTop = 10f
    internal var spaceBottom = 10f

    fun setPosition(pos: YAxisLabelPosition) {
        labelPosition = pos
    }

    fun setSpaceTop(percent: Float) {
        spaceTop = percent
    }

    fun setSpaceBottom(percent: Float) {
        spaceBottom = percent
    }

    enum class AxisDependency { LEFT, RIGHT }

    enum class YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }
}

class Legend : ComponentBase()

class Description : ComponentBase() {
    var text: String = "Description Label"
}
