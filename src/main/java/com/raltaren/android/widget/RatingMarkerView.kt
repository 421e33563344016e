/*
 * Marker shown over a highlighted chart entry. It sets one text view to the chart's x-axis label
 * for the entry's x, followed by ": ", and the other to the entry's y as a formatted whole number.
 * It is drawn centered horizontally above the point.
 */
package com.raltaren.android.widget

import android.content.Context
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import com.raltaren.android.R
import app.common.formatNumber

class RatingMarkerView(context: Context) : MarkerView(context, R.layout.rating_marker_view) {
    val countTextView: TextView = findViewById(R.id.count_text_view)
    val ratingTextView: TextView = findViewById(R.id.rating_text_view)

    /**
     * Shifting left by half the width and up by the full height puts the marker's bottom center on
     * the point: a 100 by 40 marker is offset by -50 and -40.
     */
    override fun getOffset(): MPPointF {
        return MPPointF(-(width / 2).toFloat(), -height.toFloat())
    }

    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        // A null entry leaves the previous text. The y value is truncated, so 4.7 shows as 4.
        // chartView must be set, or !! throws.
        e?.let {
            val value = formatNumber(it.y.toInt())
            val label = chartView!!.xAxis.valueFormatter.getFormattedValue(it.x, chartView!!.xAxis) + ": "
            ratingTextView.text = label
            countTextView.text = value
        }

        super.refreshContent(e, highlight)
    }
}
