// Stand-in for MPAndroidChart 3.0.x written for this project: a view drawn over the chart at the
// selected value. The layout is inflated into the marker, which is measured again on each
// refreshContent and drawn at the value's point moved by getOffset().
package com.github.mikephil.charting.components

import android.content.Context
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF

interface IMarker {
    fun getOffset(): MPPointF
    fun refreshContent(e: Entry?, highlight: Highlight?)
    fun draw(canvas: Canvas, posX: Float, posY: Float)
}

open class MarkerView(context: Context, layoutResource: Int) : RelativeLayout(context), IMarker {
    var chartView: Chart<*>? = null

    init {
        LayoutInflater.from(context).inflate(layoutResource, this)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        measureAndLayout()
    }

    override fun getOffset(): MPPointF = MPPointF(0f, 0f)

    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        measureAndLayout()
    }

    override fun draw(canvas: Canvas, posX: Float, posY: Float) {
        val offset = getOffset()
        val count = canvas.save()
        canvas.translate(posX + offset.x, posY + offset.y)
        draw(canvas)
        canvas.restoreToCount(count)
    }

    private fun measureAndLayout() {
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        measure(unspecified, unspecified)
        layout(0, 0, measuredWidth, measuredHeight)
    }
}
