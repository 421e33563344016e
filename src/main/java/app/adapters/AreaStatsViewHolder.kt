/*
 * Holds the views of the area statistics row: bar charts, to-do and tick buttons with their
 * counts, trad, sport and top-rope count fields, and a route finder button. It only looks up the
 * views from the area_stats_view layout; filling them in and handling clicks is left to whoever
 * binds the holder.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import app.common.inflateView
import com.raltaren.android.R

class AreaStatsViewHolder(val parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.area_stats_view)){

    val statsLayout: View = itemView.findViewById(R.id.stats_layout)
    /**
     * BarChart views from the MPAndroidChart library; the holder does not configure them, it only
     * exposes them.
     */
    val rockChart: BarChart = itemView.findViewById(R.id.rock_chart)
    val boulderChart: BarChart = itemView.findViewById(R.id.boulder_chart)
    val todoButton: View = itemView.findViewById(R.id.todo_button)
    val todoCountTextView: TextView = itemView.findViewById(R.id.todo_count_text_view)
    val tickButton: View = itemView.findViewById(R.id.tick_button)
    val tickCountTextView: TextView = itemView.findViewById(R.id.tick_count_text_view)
    val numTradTextView: TextView = itemView.findViewById(R.id.num_trad_text_view)
    val numSportTextView: TextView = itemView.findViewById(R.id.num_sport_text_view)
    val numTrTextView: TextView = itemView.findViewById(R.id.num_tr_text_view)
    /**
     * A separate label from numTrTextView, so the binder can change the label text apart from the
     * count.
     */
    val trCountLabel: TextView = itemView.findViewById(R.id.tr_count_label)
    val routeFinderButton: Button = itemView.findViewById(R.id.route_finder_button)
}
