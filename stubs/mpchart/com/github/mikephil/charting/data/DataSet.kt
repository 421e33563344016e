// Stand-in for MPAndroidChart 3.0.x written for this project: the entries of one line or one set
// of bars and how they are drawn. Sizes (line width, circle radius) are in dp as in the library;
// the defaults are the library's.
package com.github.mikephil.charting.data

import android.graphics.Color
import android.graphics.drawable.Drawable
import com.github.mikephil.charting.components.YAxis

abstract class DataSet<T : Entry>(yVals: List<T>?, internal val label: String?) {
    internal val entries: List<T> = yVals.orEmpty().sortedBy { it.x }
    internal var drawValues = true

    var colors: List<Int> = listOf(Color.rgb(140, 234, 255))

    var color: Int
        get() = colors.first()
        set(value) {
            colors = listOf(value)
        }

    var axisDependency: YAxis.AxisDependency = YAxis.AxisDependency.LEFT
    var highLightColor: Int = Color.rgb(255, 187, 115)

    val yMin: Float
        get() = entries.minOfOrNull { it.y } ?: Float.MAX_VALUE
    val yMax: Float
        get() = entries.maxOfOrNull { it.y } ?: -Float.MAX_VALUE

    fun setDrawValues(enabled: Boolean) {
        drawValues = enabled
    }
}

class BarDataSet(yVals: List<BarEntry>?, label: String?) : DataSet<BarEntry>(yVals, label)

class LineDataSet(yVals: List<Entry>?, label: String?) : DataSet<Entry>(yVals, label) {
    internal var drawCircles = true
    internal var drawCircleHole = true
    internal var drawFilled = false
    internal var drawHighlightIndicators = true
    internal var circleColors: List<Int> = listOf(Color.rgb(140, 234, 255))
    internal val fillColor = Color.rgb(140, 234, 255)

    var lineWidth = 2.5f
    var circleRadius = 8f
    var fillAlpha = 85
    var fillDrawable: Drawable? = null
    var highlightLineWidth = 0.5f

    fun setDrawCircles(enabled: Boolean) {
        drawCircles = enabled
    }

    fun setDrawCircleHole(enabled: Boolean) {
        drawCircleHole = enabled
    }

    fun setDrawFilled(filled: Boolean) {
        drawFilled = filled
    }

    fun setDrawHighlightIndicators(enabled: Boolean) {
        drawHighlightIndicators = enabled
    }

    fun setCircleColors(colors: List<Int>) {
        circleColors = colors
    }
}
