// Stand-in for MPAndroidChart 3.0.x written for this project: bars, one per entry, from zero to
// the value, in the data set's colours (taken in turn); values above the bar (or just inside its
// top); the selected bar is shaded with the set's highlight colour.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry

class BarChart : BarLineChartBase<BarData> {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private var drawValueAboveBar = true

    fun setDrawValueAboveBar(enabled: Boolean) {
        drawValueAboveBar = enabled
    }

    /** Each tap selects a single bar; there are no stacked bars to select together. */
    fun setHighlightFullBarEnabled(enabled: Boolean) {}

    override val xPadding: Float
        get() = (data?.barWidth ?: 0f) / 2

    override fun drawData(canvas: Canvas) {
        val data = data ?: return
        val selected = highlightedEntry()?.first
        for (set in data.dataSets) {
            set.entries.forEachIndexed { i, entry ->
                val left = px(entry.x - data.barWidth / 2)
                val right = px(entry.x + data.barWidth / 2)
                val top = py(maxOf(entry.y, 0f), set.axisDependency).coerceIn(content.top, content.bottom)
                val bottom = py(minOf(entry.y, 0f), set.axisDependency).coerceIn(content.top, content.bottom)
                paint.style = Paint.Style.FILL
                paint.color = set.colors[i % set.colors.size]
                canvas.drawRect(left, top, right, bottom, paint)
                if (entry === selected) {
                    paint.color = set.highLightColor
                    paint.alpha = 120
                    canvas.drawRect(left, top, right, bottom, paint)
                    paint.alpha = 255
                }
                if (set.drawValues) {
                    paint.color = data.valueTextColor
                    paint.textSize = data.valueTextSize * density
                    paint.textAlign = Paint.Align.CENTER
                    val baseline = if (drawValueAboveBar) top - 4 * density else top + 4 * density - paint.ascent()
                    canvas.drawText(formatValue(entry.y), (left + right) / 2, baseline, paint)
                    paint.textSize = 10 * density
                }
            }
        }
    }

    override fun markerPosition(entry: Entry, set: DataSet<*>): Pair<Float, Float> =
        px(entry.x) to py(maxOf(entry.y, 0f), set.axisDependency)
}
