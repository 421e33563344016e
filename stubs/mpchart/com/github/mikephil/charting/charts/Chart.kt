// Stand-in for MPAndroidChart 3.0.x written for this project (the library isn't served): a chart
// view that draws its data on a Canvas. Chart holds the data, the x axis, legend, description,
// marker and the selected value; BarLineChartBase lays out the content area, scales the data to
// it and draws grid, axes, labels, legend, description and the marker; BarChart and LineChart draw
// the data itself. A tap selects the nearest entry (a second tap on it clears the selection),
// tells the OnChartValueSelectedListener and shows the marker there. Zooming and dragging, which
// the app turns off or never uses, are not offered.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.IMarker
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.ChartData
import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToLong

abstract class Chart<T : ChartData<*>> : ViewGroup {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    init {
        setWillNotDraw(false)
    }

    var data: T? = null
        set(value) {
            field = value
            highlighted = null
            invalidate()
        }

    val xAxis = XAxis()
    val legend = Legend()
    var description: Description? = Description()
    var marker: IMarker? = null

    internal var noDataText = "No chart data available."
    internal var selectionListener: OnChartValueSelectedListener? = null
    internal var highlighted: Highlight? = null
    internal val extraOffsets = RectF()

    fun setNoDataText(text: String) {
        noDataText = text
    }

    fun setOnChartValueSelectedListener(l: OnChartValueSelectedListener?) {
        selectionListener = l
    }

    /** The stand-in works out ranges and labels from the data on every draw. */
    fun notifyDataSetChanged() {}

    fun setExtraOffsets(left: Float, top: Float, right: Float, bottom: Float) {
        extraOffsets.set(left, top, right, bottom)
    }

    /**
     * Child views are not laid out here, unlike MPAndroidChart, whose Chart lays each child out
     * over the whole chart area.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
}

abstract class BarLineChartBase<T : ChartData<*>> : Chart<T> {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    val axisLeft = YAxis(YAxis.AxisDependency.LEFT)
    val axisRight = YAxis(YAxis.AxisDependency.RIGHT)

    private var drawGridBackground = false
    private var minOffset = 15f
    private var downX = 0f
    private var downY = 0f

    protected val density = resources.displayMetrics.density
    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    protected val content = RectF()
    private var xMin = 0f
    private var xMax = 1f

    fun setDrawGridBackground(enabled: Boolean) {
        drawGridBackground = enabled
    }

    fun setScaleXEnabled(enabled: Boolean) {}

    fun setScaleYEnabled(enabled: Boolean) {}

    fun setMinOffset(minOffset: Float) {
        this.minOffset = minOffset
    }

    // Scaling data to the content area

    /** Extra room on each side of the x range (half a bar for bar charts). */
    protected open val xPadding = 0f

    protected fun px(x: Float) = content.left + (x - xMin) / (xMax - xMin) * content.width()

    protected fun py(y: Float, dependency: YAxis.AxisDependency): Float {
        val axis = if (dependency == YAxis.AxisDependency.LEFT) axisLeft else axisRight
        val min = axis.axisMinimum
        val max = axis.axisMaximum
        return content.bottom - (y - min) / (max - min) * content.height()
    }

    protected fun dataSets(): List<DataSet<*>> = data?.let { d -> d.dataSets.map { it as DataSet<*> } } ?: emptyList()

    private fun computeRanges() {
        val sets = dataSets()
        val entries = sets.flatMap { it.entries }
        xMin = (entries.minOfOrNull { it.x } ?: 0f) - xPadding
        xMax = (entries.maxOfOrNull { it.x } ?: 0f) + xPadding
        if (xMax <= xMin) { xMin -= 1f; xMax += 1f }
        xAxis.computedMinimum = xMin
        xAxis.computedMaximum = xMax
        for (axis in listOf(axisLeft, axisRight)) {
            val own = sets.filter { it.axisDependency == axis.axisDependency }.ifEmpty { sets }
            var dataMin = own.minOfOrNull { it.yMin } ?: 0f
            var dataMax = own.maxOfOrNull { it.yMax } ?: 0f
            if (own.all { it.entries.isEmpty() }) { dataMin = 0f; dataMax = 0f }
            val min = if (axis.customMinimum) axis.axisMinimum else dataMin
            val max = if (axis.customMaximum) axis.axisMaximum else dataMax
            var range = abs(max - min)
            // A flat range is counted as one unit wide before the top and bottom space is added.
            // With values all at 5 and 10% spaces, the axis runs from 4.9 to 5.1. MPAndroidChart
            // instead widens such an axis by one each way and adds no space, which gives 4 to 6.
            if (range == 0f) range = 1f
            var low = if (axis.customMinimum) min else min - range * axis.spaceBottom / 100f
            var high = if (axis.customMaximum) max else max + range * axis.spaceTop / 100f
            if (high <= low) { low -= 1f; high += 1f }
            axis.computedMinimum = low
            axis.computedMaximum = high
        }
    }

    /** Label values of an axis: "round" steps, or exactly labelCount evenly spread when forced. */
    private fun labelValues(axis: AxisBase, min: Float, max: Float): List<Float> {
        val range = (max - min).toDouble()
        if (range <= 0 || axis.labelCount <= 0) return emptyList()
        if (axis.forceLabels) {
            val step = range / (axis.labelCount - 1)
            return (0 until axis.labelCount).map { (min + it * step).toFloat() }
        }
        var step = roundToSignificant(range / axis.labelCount)
        if (step <= 0) return emptyList()
        val magnitude = roundToSignificant(10.0.pow(floor(log10(step))))
        if ((step / magnitude).toInt() > 5) step = floor(10 * magnitude)
        val first = ceil(min / step) * step
        return generateSequence(first) { it + step }.takeWhile { it <= max + step * 1e-6 }.map { it.toFloat() }.toList()
    }

    private fun roundToSignificant(number: Double): Double {
        if (number == 0.0 || number.isNaN() || number.isInfinite()) return 0.0
        val magnitude = 10.0.pow(1 - ceil(log10(abs(number))))
        return (number * magnitude).roundToLong() / magnitude
    }

    // Drawing

    protected abstract fun drawData(canvas: Canvas)

    /** The point where the marker of an entry is drawn. */
    protected abstract fun markerPosition(entry: Entry, set: DataSet<*>): Pair<Float, Float>

    protected fun formatValue(value: Float): String =
        if (value == value.toLong().toFloat()) value.toLong().toString() else String.format("%.1f", value)

    private fun textHeight() = paint.fontMetrics.run { descent - ascent }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.textSize = 10 * density
        paint.pathEffect = null
        // The no-data text also shows when data is set but holds no entries. MPAndroidChart shows
        // it only when no data is set, and otherwise draws the empty axes.
        if (dataSets().all { it.entries.isEmpty() }) {
            paint.color = Color.rgb(247, 189, 51)
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(noDataText, width / 2f, height / 2f, paint)
            return
        }
        computeRanges()
        layoutContent()
        if (drawGridBackground) {
            paint.style = Paint.Style.FILL
            paint.color = Color.rgb(240, 240, 240)
            canvas.drawRect(content, paint)
        }
        drawGrid(canvas)
        drawData(canvas)
        drawLabels(canvas)
        drawDescriptionAndLegend(canvas)
        drawMarker(canvas)
    }

    private fun outsideLabels(axis: YAxis) =
        axis.isEnabled && axis.drawLabels && axis.labelPosition == YAxis.YAxisLabelPosition.OUTSIDE_CHART

    private fun labelWidth(axis: YAxis) =
        labelValues(axis, axis.axisMinimum, axis.axisMaximum).maxOfOrNull { paint.measureText(axis.valueFormatter.getFormattedValue(it, axis)) } ?: 0f

    private fun layoutContent() {
        val base = minOffset * density
        var left = base + extraOffsets.left * density
        var top = base + extraOffsets.top * density
        var right = base + extraOffsets.right * density
        var bottom = base + extraOffsets.bottom * density
        if (outsideLabels(axisLeft)) left += labelWidth(axisLeft) + 4 * density
        if (outsideLabels(axisRight)) right += labelWidth(axisRight) + 4 * density
        if (xAxis.isEnabled && xAxis.drawLabels) {
            val room = textHeight() + 4 * density
            when (xAxis.position) {
                XAxis.XAxisPosition.BOTTOM -> bottom += room
                XAxis.XAxisPosition.TOP -> top += room
                XAxis.XAxisPosition.BOTH_SIDED -> { top += room; bottom += room }
                else -> {}
            }
        }
        if (legend.isEnabled && dataSets().any { !it.label.isNullOrEmpty() }) bottom += textHeight() + 4 * density
        content.set(left, top, width - right, height - bottom)
    }

    private fun drawGrid(canvas: Canvas) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density
        if (xAxis.isEnabled && xAxis.drawGridLines) {
            // Grid lines are always light grey in this stub. MPAndroidChart draws them in the
            // axis's own grid colour, which is grey by default.
            paint.color = Color.LTGRAY
            paint.pathEffect = xAxis.gridDash
            for (x in labelValues(xAxis, xMin, xMax)) canvas.drawLine(px(x), content.top, px(x), content.bottom, paint)
        }
        for (axis in listOf(axisLeft, axisRight)) {
            if (!axis.isEnabled || !axis.drawGridLines) continue
            paint.color = Color.LTGRAY
            paint.pathEffect = axis.gridDash
            for (y in labelValues(axis, axis.axisMinimum, axis.axisMaximum)) {
                val yPx = py(y, axis.axisDependency)
                canvas.drawLine(content.left, yPx, content.right, yPx, paint)
            }
        }
        paint.pathEffect = null
        if (xAxis.isEnabled && xAxis.drawAxisLine) {
            paint.color = xAxis.axisLineColor
            val top = xAxis.position == XAxis.XAxisPosition.TOP || xAxis.position == XAxis.XAxisPosition.TOP_INSIDE
            val y = if (top) content.top else content.bottom
            canvas.drawLine(content.left, y, content.right, y, paint)
        }
        for (axis in listOf(axisLeft, axisRight)) {
            if (!axis.isEnabled || !axis.drawAxisLine) continue
            paint.color = axis.axisLineColor
            val x = if (axis === axisLeft) content.left else content.right
            canvas.drawLine(x, content.top, x, content.bottom, paint)
        }
    }

    private fun drawLabels(canvas: Canvas) {
        paint.style = Paint.Style.FILL
        val gap = 4 * density
        if (xAxis.isEnabled && xAxis.drawLabels) {
            paint.color = xAxis.textColor
            paint.textAlign = Paint.Align.CENTER
            val baselines = when (xAxis.position) {
                XAxis.XAxisPosition.BOTTOM -> listOf(content.bottom + gap - paint.ascent())
                XAxis.XAxisPosition.TOP -> listOf(content.top - gap - paint.descent())
                XAxis.XAxisPosition.BOTH_SIDED -> listOf(content.bottom + gap - paint.ascent(), content.top - gap - paint.descent())
                XAxis.XAxisPosition.BOTTOM_INSIDE -> listOf(content.bottom - gap - paint.descent())
                XAxis.XAxisPosition.TOP_INSIDE -> listOf(content.top + gap - paint.ascent())
            }
            for (x in labelValues(xAxis, xMin, xMax)) {
                val text = xAxis.valueFormatter.getFormattedValue(x, xAxis)
                baselines.forEach { canvas.drawText(text, px(x), it, paint) }
            }
        }
        for (axis in listOf(axisLeft, axisRight)) {
            if (!axis.isEnabled || !axis.drawLabels) continue
            paint.color = axis.textColor
            val inside = axis.labelPosition == YAxis.YAxisLabelPosition.INSIDE_CHART
            val left = axis === axisLeft
            paint.textAlign = if (left == inside) Paint.Align.LEFT else Paint.Align.RIGHT
            val x = when {
                left && inside -> content.left + gap
                left -> content.left - gap
                inside -> content.right - gap
                else -> content.right + gap
            }
            for (y in labelValues(axis, axis.axisMinimum, axis.axisMaximum)) {
                val baseline = py(y, axis.axisDependency) + if (inside) -gap / 2 else textHeight() / 3
                canvas.drawText(axis.valueFormatter.getFormattedValue(y, axis), x, baseline, paint)
            }
        }
    }

    private fun drawDescriptionAndLegend(canvas: Canvas) {
        paint.style = Paint.Style.FILL
        val description = description
        if (description != null && description.isEnabled && description.text.isNotEmpty()) {
            paint.color = description.textColor
            paint.textAlign = Paint.Align.RIGHT
            canvas.drawText(description.text, width - 4 * density, height - 4 * density, paint)
        }
        if (legend.isEnabled) {
            var x = 4 * density
            val baseline = height - 4 * density
            val box = 8 * density
            paint.textAlign = Paint.Align.LEFT
            for (set in dataSets()) {
                val label = set.label
                if (label.isNullOrEmpty()) continue
                paint.color = set.color
                canvas.drawRect(x, baseline - box, x + box, baseline, paint)
                x += box + 4 * density
                paint.color = legend.textColor
                canvas.drawText(label, x, baseline, paint)
                x += paint.measureText(label) + 8 * density
            }
        }
    }

    protected fun highlightedEntry(): Pair<Entry, DataSet<*>>? {
        val h = highlighted ?: return null
        val set = dataSets().getOrNull(h.dataSetIndex) ?: return null
        val entry = set.entries.firstOrNull { it.x == h.x && it.y == h.y } ?: return null
        return entry to set
    }

    private fun drawMarker(canvas: Canvas) {
        val marker = marker ?: return
        val (entry, set) = highlightedEntry() ?: return
        val (x, y) = markerPosition(entry, set)
        marker.refreshContent(entry, highlighted)
        marker.draw(canvas, x, y)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y }
            MotionEvent.ACTION_UP -> if (abs(event.x - downX) < 10 * density && abs(event.y - downY) < 10 * density) tap(event.x)
        }
        return true
    }

    private fun tap(x: Float) {
        if (content.isEmpty) return
        var best: Highlight? = null
        var bestDistance = Float.MAX_VALUE
        dataSets().forEachIndexed { index, set ->
            for (entry in set.entries) {
                // Only the horizontal distance to the tap counts, there is no upper limit, and on
                // a tie the earlier set wins. For line charts, MPAndroidChart measures the
                // straight-line distance to each point and ignores points farther away than the
                // chart's maximum highlight distance.
                val distance = abs(px(entry.x) - x)
                if (distance < bestDistance) {
                    bestDistance = distance
                    best = Highlight(entry.x, entry.y, index)
                }
            }
        }
        val current = highlighted
        val chosen = best
        if (chosen == null || (current != null && current.x == chosen.x && current.y == chosen.y && current.dataSetIndex == chosen.dataSetIndex)) {
            highlighted = null
            selectionListener?.onNothingSelected()
        } else {
            highlighted = chosen
            selectionListener?.onValueSelected(highlightedEntry()?.first, chosen)
        }
        invalidate()
    }
}
