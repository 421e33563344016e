// Stand-in for MPAndroidChart 3.0.x written for this project: the data sets a chart shows. Value
// text size is in dp.
package com.github.mikephil.charting.data

import android.graphics.Color

abstract class ChartData<T : DataSet<*>>(internal val dataSets: List<T>) {
    internal var valueTextColor = Color.BLACK
    internal var valueTextSize = 9f

    fun setValueTextColor(color: Int) {
        valueTextColor = color
    }

    fun setValueTextSize(size: Float) {
        valueTextSize = size
    }
}

class BarData(vararg dataSets: BarDataSet) : ChartData<BarDataSet>(dataSets.toList()) {
    internal val barWidth = 0.85f
}

class LineData(dataSets: List<LineDataSet>) : ChartData<LineDataSet>(dataSets)
