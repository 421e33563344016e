package app.adapters

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import io.reactivex.disposables.Disposable

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.raltaren.android.R
import com.raltaren.android.model.RouteRepresentable
import com.raltaren.android.model.UserRoute
import com.raltaren.android.model.ancestors
import com.raltaren.android.model.joinRatings
import com.raltaren.android.model.joinRouteInfo
import com.raltaren.android.widget.AreaChainView

import logging.Logger
import app.common.dpToPx
import app.common.disposeIfNotDisposed
import app.common.formatNumber
import app.common.inflateView

import app.sync2.SyncState

import io.realm.Realm
import io.realm.RealmResults

import net.daldetra.aputils.widget.starview.StarView

/**
 * View holder for a RouteItem
 */
open class RouteViewHolder(parent: ViewGroup, layoutId: Int = R.layout.route_item) :
    RecyclerView.ViewHolder(parent.inflateView(layoutId))
{
    /**
     * Expanded state from the previous bind; bind compares it with the new value to choose between
     * collapsing, expanding or no animation.
     */
    private var expanded = false

    private val routeContentView = itemView.findViewById<View>(R.id.route_content_view)
    private val titleView: TextView = itemView.findViewById(R.id.title_text_view)
    private val ratingView: TextView = itemView.findViewById(R.id.rating_text_view)
    private val detailView: TextView = itemView.findViewById(R.id.detail_text_view)
    private val starsView: StarView = itemView.findViewById(R.id.stars_view)
    private val areaChainView: AreaChainView = itemView.findViewById(R.id.area_chain_view)
    private val safetyView: TextView = itemView.findViewById(R.id.safety_text_view)
    val bottomSeparator: View = itemView.findViewById(R.id.bottom_separator)
    val fadeView: View = itemView.findViewById<View>(R.id.fade_view)
    private val todoView: View = itemView.findViewById(R.id.todo_text_view)
    private val tickView: TextView = itemView.findViewById(R.id.tick_text_view)
    /**
     * May be null in a layout passed as layoutId that lacks this view, which is why the code
     * reaches it and routeContentView through ?. calls.
     */
    val deleteButton = itemView.findViewById<ImageButton>(R.id.delete_button)
    val filterFadeView = itemView.findViewById<View>(R.id.filter_fade_view)

    private var disposable: Disposable? = null

    open fun bind(
        route: RouteRepresentable,
        position: Int,
        showAreaChain: Boolean,
        queryUserRoute: Boolean,
        expanded: Boolean,
        realm: Realm?,
        compositeDisposable: CompositeDisposable
    )
    {
        // First clear existing disposable
        try
        {
            disposable?.let { it.disposeIfNotDisposed() }
        }
        catch (ex: Exception)
        {
        }

        titleView.text = route.title
        detailView.text = route.joinRouteInfo()
        ratingView.text = route.joinRatings()
        // The community style is set again on each bind, because applyUserRoute may have switched
        // a recycled holder to User style.
        starsView.ratingStyle = StarView.RatingStyle.Community

        starsView.rating = route.averageRating
        areaChainView.titles = route.ancestors.map { a -> a.title }
        safetyView.text = route.summary

        val deleteVisibility = if (expanded) View.VISIBLE else View.GONE
        if (showAreaChain)
        {
            areaChainView.visibility = View.VISIBLE
            detailView.setPadding(0, 0, 0, 0)
        }
        else
        {
            areaChainView.visibility = View.GONE
            // When the area chain is hidden, the detail text gets 8 dp of bottom padding instead
            // of none.
            detailView.setPadding(0, 0, 0, 8.dpToPx())
        }

        // These stay hidden unless the user route query runs and finds a match.
        todoView.visibility = View.GONE
        tickView.visibility = View.GONE
        deleteButton?.visibility = deleteVisibility

        if (queryUserRoute && realm != null)
        {
            try
            {
                // findAllAsync can emit results that are not loaded yet. The filters drop those
                // and any invalid results, and delivery moves to the main thread because the
                // handler updates views.
                disposable = realm.where(UserRoute::class.java)
                        .equalTo("id", route.id)
                        .findAllAsync()
                        .asFlowable()
                        .filter(LoadedFilter)
                        .filter(ValidFilter)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                {
                                    try
                                    {
                                        // Only the first match is used. An empty result leaves the
                                        // row exactly as bound above.
                                        val item = it.firstOrNull()
                                        if (item != null)
                                        {
                                            applyUserRoute(item)
                                        }
                                    }
                                    catch (ex: Exception)
                                    {
                                        Logger.warn(ex, "Error getting user routes")
                                    }
                                },
                                ErrorLogger
                        )
                        .also { compositeDisposable.add(it) }
            }
            catch (ex: Exception)
            {
                Logger.error(ex, "Error getting user route")
            }
        }

        val maxMargin = 72.dpToPx()
        // Animates only on a change: true to false collapses, false to true expands, and an
        // unchanged state leaves the margin as it is.
        if (this.expanded && !expanded)
        {
            routeContentView?.also {
                val animation = CollapseAnimation(it, maxMargin)
                animation.duration = 250
                it.startAnimation(animation)
            }
        }
        else if (!this.expanded && expanded)
        {
            routeContentView?.also {
                val animation = ExpandAnimation(it, maxMargin)
                animation.duration = 250
                it.startAnimation(animation)
            }
        }

        this.expanded = expanded
    }

    fun applyUserRoute(userRoute: UserRoute)
    {
        todoView.visibility = if (userRoute.todo != null) View.VISIBLE else View.GONE
        tickView.visibility = View.VISIBLE

        // Ticks waiting to be deleted by sync are not counted. For example, 3 ticks with one
        // PendingDelete show a count of 2.
        val ticks = userRoute.ticks.filter { p -> p.syncState != SyncState.PendingDelete }

        if (ticks.count() > 0)
        {
            tickView.visibility = View.VISIBLE
            tickView.text = itemView.resources.getQuantityString(
                R.plurals.route_item_ticks,
                ticks.count(),
                formatNumber(ticks.count())
            )
        }
        else
        {
            tickView.visibility = View.GONE
        }

        val rating = userRoute.routeRating
        // A missing or zero user rating keeps the community stars set in bind.
        if (rating != null && rating.ratingValue > 0)
        {
            starsView.ratingStyle = StarView.RatingStyle.User
            starsView.rating = rating.ratingValue
        }
    }

    /**
     * Drops emissions made before the async query has finished loading.
     */
    private object LoadedFilter : (RealmResults<UserRoute>) -> Boolean
    {
        override fun invoke(it: RealmResults<UserRoute>): Boolean = it.isLoaded
    }

    /**
     * Drops results that are no longer valid, such as after their Realm has been closed.
     */
    private object ValidFilter : (RealmResults<UserRoute>) -> Boolean
    {
        override fun invoke(it: RealmResults<UserRoute>): Boolean = it.isValid
    }

    /**
     * Error handler for the user route subscription, so that stream errors are logged.
     */
    private object ErrorLogger : (Throwable) -> Unit
    {
        override fun invoke(e: Throwable)
        {
            Logger.error(e, "Error loading user route")
        }
    }

    /**
     * Grows the right margin from 0 to maxMargin as interpolatedTime goes from 0 to 1. For
     * example, at 0.5 with a 144 px maxMargin the margin is 72 px.
     */
    class ExpandAnimation(private val view: View, private val maxMargin: Int) : Animation()
    {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation?)
        {
            val margin = (view.layoutParams as ViewGroup.MarginLayoutParams).also {
                it.rightMargin = (interpolatedTime * maxMargin).toInt()
            }
            // Reassigning layoutParams and requesting layout makes the new margin apply on every
            // animation frame.
            view.layoutParams = margin
            view.requestLayout()
        }
    }

    /**
     * Shrinks the right margin from maxMargin to 0. For example, at 0.25 with 144 px the margin is
     * 108 px.
     */
    class CollapseAnimation(private val view: View, private val maxMargin: Int) : Animation()
    {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation?)
        {
            val margin = (view.layoutParams as ViewGroup.MarginLayoutParams).also {
                it.rightMargin = (maxMargin - interpolatedTime * maxMargin).toInt()
            }
            view.layoutParams = margin
            view.requestLayout()
        }
    }
}
