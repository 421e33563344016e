/*
 * Binds one tick of a route into a row: the date, an info line and the comment. The info line
 * joins the pitch or lap count and the style description with a bullet separator. The comment is
 * rendered from HTML and hidden when empty. setListener makes a click report the route id and tick
 * id taken at bind time, so bind must run before setListener.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.formatNumber
import app.common.inflateView
import com.raltaren.android.R
import com.raltaren.android.model.RouteTick
import com.raltaren.android.model.UserRoute
import com.raltaren.android.model.isBoulder
import java.text.DateFormat
import units.HtmlFormatter

class TickItemHolder(parent: ViewGroup, private val displayDateFormat: DateFormat)
    : RecyclerView.ViewHolder(
        parent.inflateView(R.layout.tick_item)) {

    private var listener: TickedRoutesListener? = null
    private var routeId: Int = 0
    private var routeTickId: String? = null
    private val infoText: TextView = itemView.findViewById(R.id.info_text_view)
    private val dateText: TextView = itemView.findViewById(R.id.date_text_view)
    private val notesText: TextView = itemView.findViewById(R.id.notes_text_view)

    fun bind(route: UserRoute?, tick: RouteTick) {
        // A null route is recorded as id 0.
        routeId = route?.id ?: 0
        routeTickId = tick.appId

        val tickDate = tick.dateValue
        dateText.text = displayDateFormat.format(tickDate)

        val infoParts = mutableListOf<String>()
        // Boulders show pitches as laps only above 1; others show it as pitches above 0,
        // pluralized by the count.
        if (route != null && route.isBoulder) {
            if (tick.pitches > 1) {
                val format = itemView.context.resources.getString(R.string.tick_laps, formatNumber(tick.pitches))
                infoParts.add(format)
            }
        } else if (tick.pitches > 0) {
            val format = itemView.context.resources.getQuantityString(R.plurals.tick_pitches, tick.pitches, formatNumber(tick.pitches))
            infoParts.add(format)
        }

        val leadStyle = tick.describeLeadStyle(itemView.context)
        if (leadStyle != null) {
            val pitchStyle = tick.describeStyle(itemView.context)
            val joinedStyles = if (pitchStyle != null) {
                leadStyle + " - " + pitchStyle
            } else {
                leadStyle
            }
            infoParts.add(joinedStyles)
        }

        // Example: a non-boulder tick with 2 pitches and a lead style gives the pitches text, the
        // separator, then the lead and pitch styles joined by " - ". With neither part, the line
        // is empty.
        val infoString = infoParts.joinToString(" ${itemView.context.resources.getString(R.string.bullet_sep)} ")
        infoText.text = infoString

        notesText.text = HtmlFormatter.fromHtml(tick.commentOrEmpty)
        notesText.visibility = if (tick.commentOrEmpty.isNotEmpty()) View.VISIBLE else View.GONE
    }

    fun setListener(listener: TickedRoutesListener?) {
        this.listener = listener
        // The tick id is captured here, so a later bind keeps clicks sending this tick id until
        // setListener is called again. routeId, in contrast, is read at click time.
        val tickId = routeTickId
        itemView.setOnClickListener {
            // Make sure both are non-null
            if (tickId != null) {
                this.listener?.onRouteSelected(routeId, tickId)
            }
        }
    }
}
