// Stand-in for MPAndroidChart 3.0.x written for this project: each data set as a line through its
// entries (in x order), optionally filled down to the bottom of the chart (with the set's fill
// drawable when it has one), with circles and values at the entries; the selected entry gets
// highlight lines.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData

class LineChart : BarLineChartBase<LineData> {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun drawData(canvas: Canvas) {
        val data = data ?: return
        val selected = highlightedEntry()?.first
        for (set in data.dataSets) {
            val points = set.entries.map { px(it.x) to py(it.y, set.axisDependency) }
            if (points.isEmpty()) continue
            val line = Path()
            // The points are always joined with straight segments. MPAndroidChart's line data sets
            // can also be drawn as cubic or stepped lines.
            points.forEachIndexed { i, (x, y) -> if (i == 0) line.moveTo(x, y) else line.lineTo(x, y) }
            if (set.drawFilled && points.size > 1) {
                val fill = Path(line)
                // The fill always runs down to the bottom edge of the content area.
                // MPAndroidChart's default fill formatter stops at zero when the set has values on
                // both sides of it.
                fill.lineTo(points.last().first, content.bottom)
                fill.lineTo(points.first().first, content.bottom)
                fill.close()
                val drawable = set.fillDrawable
                if (drawable != null) {
                    val count = canvas.save()
                    canvas.clipPath(fill)
                    drawable.setBounds(content.left.toInt(), content.top.toInt(), content.right.toInt(), content.bottom.toInt())
                    drawable.draw(canvas)
                    canvas.restoreToCount(count)
                } else {
                    paint.style = Paint.Style.FILL
                    paint.color = set.fillColor
                    paint.alpha = set.fillAlpha
                    canvas.drawPath(fill, paint)
                    paint.alpha = 255
                }
            }
            if (points.size > 1) {
                paint.style = Paint.Style.STROKE
                paint.color = set.color
                paint.strokeWidth = set.lineWidth * density
                canvas.drawPath(line, paint)
            }
            set.entries.forEachIndexed { i, entry ->
                val (x, y) = points[i]
                if (set.drawCircles && set.circleRadius > 0) {
                    paint.style = Paint.Style.FILL
                    paint.color = set.circleColors[i % set.circleColors.size]
                    canvas.drawCircle(x, y, set.circleRadius * density, paint)
                    if (set.drawCircleHole) {
                        paint.color = Color.WHITE
                        canvas.drawCircle(x, y, set.circleRadius * density / 2, paint)
                    }
                }
                if (set.drawValues) {
                    paint.style = Paint.Style.FILL
                    paint.color = data.valueTextColor
                    paint.textSize = data.valueTextSize * density
                    paint.textAlign = Paint.Align.CENTER
                    canvas.drawText(formatValue(entry.y), x, y - (set.circleRadius + 2) * density, paint)
                    paint.textSize = 10 * density
                }
                if (entry === selected && set.drawHighlightIndicators) {
                    paint.style = Paint.Style.STROKE
                    paint.color = set.highLightColor
                    paint.strokeWidth = set.highlightLineWidth * density
                    canvas.drawLine(x, content.top, x, content.bottom, paint)
                    canvas.drawLine(content.left, y, content.right, y, paint)
                }
            }
        }
    }

    override fun markerPosition(entry: Entry, set: DataSet<*>): Pair<Float, Float> =
        px(entry.x) to py(entry.y, set.axisDependency)
}
