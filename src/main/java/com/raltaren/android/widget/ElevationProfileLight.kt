/*
 * Light variant of the elevation chart: no filled area under the line, the x axis at the bottom,
 * elevation plotted against the right axis, and black line and text.
 */
package com.raltaren.android.widget

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.raltaren.android.R

class ElevationProfileLight: BaseElevationChartView {

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    override fun updateAxes() {
        // The base setup runs first, so the fill and axis position set after it take effect.
        super.updateAxes()
        elevationDataset?.setDrawFilled(false)
        chartView.xAxis.position = XAxis.XAxisPosition.BOTTOM
    }

    override val elevationAxisDependency: YAxis.AxisDependency
        get() = YAxis.AxisDependency.RIGHT

    override val lineColor: Int
        get() = ContextCompat.getColor(context, R.color.black)

    override val textColor: Int
        get() = ContextCompat.getColor(context, R.color.black)
}
