package app.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.createDisplayDateFormat
import app.common.inflateView
import logging.Logger
import app.sync2.SyncState
import com.raltaren.android.R
import com.raltaren.android.model.RouteTick
import com.raltaren.android.model.UserRoute
import com.raltaren.android.model.joinRatings
import net.daldetra.aputils.widget.starview.StarView
import java.text.DateFormat

class RouteAdapter constructor(private val listener: RouteActionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>()  {

    /**
     * The adapter never changes the route itself, so the host must call setRoute to show the
     * outcome of these callbacks.
     */
    interface RouteActionListener {
        fun onTodoToggle()
        fun onTickAction()
        fun onRate()
        fun onShare()
        fun onTickOpen(tickId: String)
    }

    enum class RouteViewType(val value: Int) {
        ActionButtons(1),
        Tick(2)
    }

    private var route: UserRoute? = null
    /**
     * One format, shared by every tick holder this adapter creates.
     */
    private val displayDateFormat: DateFormat = createDisplayDateFormat()

    override fun getItemCount(): Int {
        // action buttons row plus one row per tick not pending deletion
        return try {
            // Example: three ticks with one pending deletion give 1 + 2 = 3 rows, and a null route
            // gives 1, the button row alone. An exception while filtering is logged and yields 0,
            // so not even the button row is shown.
            1 + (route?.ticks?.filter { it.syncState != SyncState.PendingDelete }?.size ?: 0)
        } catch (ex: Exception) {
            Logger.error(ex, "Error getting item count")
            0
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0)
            RouteViewType.ActionButtons.value
        else
            RouteViewType.Tick.value
    }

    fun setRoute(route: UserRoute?) {
        this.route = route
        // itemCount is read after the new route is stored, so changes are sent for the new row
        // count; the maxIndex check skips the loop when the count is 0, and the full refresh
        // afterwards also covers rows added or removed.
        val maxIndex = itemCount - 1
        if (maxIndex >= 0) {
            for (index in 0..maxIndex)
                notifyItemChanged(index)
        }

        notifyDataSetChanged()
    }

    internal fun onTodoClick(view: View) {
        listener.onTodoToggle()
    }

    internal fun onTickClick(view: View) {
        listener.onTickAction()
    }

    internal fun onRateClick(view: View) {
        listener.onRate()
    }

    internal fun onShareClick(view: View) {
        listener.onShare()
    }

    internal fun onTickOpenClick(id: String, view: View) {
        listener.onTickOpen(id)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ActionButtonsHolder) {
            // Listeners are reattached on every bind, and each only forwards to the matching
            // listener callback.
            holder.todoButton.setOnClickListener { v -> onTodoClick(v) }
            holder.tickButton.setOnClickListener { v -> onTickClick(v) }
            holder.ratingButton.setOnClickListener { v -> onRateClick(v) }
            holder.shareButton.setOnClickListener { v -> onShareClick(v) }

            // With a null route the buttons keep whatever selection, image and text they showed
            // before.
            route?.let {
                if (it.todo != null && it.todo?.syncState != SyncState.PendingDelete) {
                    holder.todoButton.isSelected = true
                    holder.todoImageView.setImageResource(R.drawable.ic_icn_todo_photo_selected)
                } else {
                    holder.todoButton.isSelected = false
                    holder.todoImageView.setImageResource(R.drawable.ic_icn_todo_photo_unselected)
                }

                if (it.routeRating != null && it.routeRating?.syncState != SyncState.PendingDelete) {
                    holder.ratingButton.isSelected = true

                    it.routeRating?.let { rating ->
                        val starsString = rating.joinRatings()

                        // If joinRatings returns null the rating text keeps its old value; a
                        // non-empty summary is appended after the stars and a space.
                        starsString?.let {
                            if (rating.summary.count() > 0)
                                holder.ratingTextView.text = "$starsString ${rating.summary}"
                            else
                                holder.ratingTextView.text = starsString
                        }

                        holder.ratingStarsView.visibility = View.VISIBLE

                        val starRating = rating.ratingValue

                        // A rating value of 0 or less shows the plain rating image instead of
                        // stars, though the rating text above is still set.
                        if (starRating > 0) {
                            holder.ratingImageView.visibility = View.GONE
                            holder.ratingStarsView.visibility = View.VISIBLE
                            holder.ratingStarsView.ratingStyle = StarView.RatingStyle.User
                            holder.ratingStarsView.rating = starRating
                        } else {
                            holder.ratingImageView.visibility = View.VISIBLE
                            holder.ratingStarsView.visibility = View.GONE
                        }
                    }
                } else {
                    holder.ratingButton.isSelected = false
                    holder.ratingTextView.text = holder.itemView.context.getText(R.string.route_rate)

                    holder.ratingImageView.visibility = View.VISIBLE
                    holder.ratingStarsView.visibility = View.GONE
                }

            }
        } else if (holder is TickItemHolder) {
            // Rebuilt on each bind with the same filter as getItemCount, then sorted ascending by
            // dateValue; position 1 maps to index 0, so position 2 shows the tick with the
            // second-lowest dateValue.
            val ticks: List<RouteTick>? = route?.ticks?.filter { it.syncState != SyncState.PendingDelete }?.sortedWith(TickDateComparator<RouteTick>())
            var tick: RouteTick? = null
            ticks?.let {
                tick = it[position - 1]
            }

            tick?.let {
                holder.bind(route, it)
                val clickId = it.appId
                holder.itemView.setOnClickListener { v -> onTickOpenClick(clickId, v) }
            }

            // Requires MarginLayoutParams, or the cast throws. Sides get unit2 and so does the
            // bottom, except on the last row, which gets unit4, for example position 2 when
            // itemCount is 3.
            val params = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
            params.leftMargin = holder.itemView.context.resources.getDimension(R.dimen.unit2).toInt()
            params.rightMargin = params.leftMargin
            params.bottomMargin = if (position == itemCount - 1)
                holder.itemView.context.resources.getDimension(R.dimen.unit4).toInt()
            else
                params.leftMargin
            holder.itemView.layoutParams = params
        }
    }

    /**
     * getItemViewType only returns 1 or 2; any other type throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == RouteViewType.ActionButtons.value)
            holder = ActionButtonsHolder(parent)
        else if (viewType == RouteViewType.Tick.value)
            holder = TickItemHolder(parent, displayDateFormat)
        else
            throw IllegalArgumentException("Unknown View type $viewType")

        return holder
    }

    /**
     * Casts both items to RouteTick, so other types throw ClassCastException; compareValues sorts
     * ascending by dateValue.
     */
    class TickDateComparator<T>: Comparator<T> {
        override fun compare(first: T, second: T): Int {
            return compareValues((first as RouteTick).dateValue, (second as RouteTick).dateValue)
        }
    }

    inner class ActionButtonsHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.route_action_buttons_item)) {

        val todoButton: View = itemView.findViewById(R.id.todo_button)
        val tickButton: View = itemView.findViewById(R.id.tick_button)
        val ratingButton: View = itemView.findViewById(R.id.rating_button)
        val shareButton: View = itemView.findViewById(R.id.share_button)
        val todoImageView: ImageView = itemView.findViewById(R.id.todo_image_view)
        val ratingTextView: TextView = itemView.findViewById(R.id.rating_text_view)
        val ratingImageView: ImageView = itemView.findViewById(R.id.rating_image_view)
        val ratingStarsView: StarView = itemView.findViewById(R.id.rating_stars_view)

        init {
            // The stars only display the saved rating; rating is started through the rating
            // button's onRate callback.
            ratingStarsView.editable = false
        }

    }
}
