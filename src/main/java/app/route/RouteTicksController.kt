/*
 * Shows the stored ticks of one route, with loading, empty and error states. loadData looks the
 * route up in the cached main Realm. If the route or its packageRef is missing, it retries once a
 * second, five times at most. populateTicks may start a remote TickLoader fetch, then subscribes
 * to the route's stored ticks. Both paths report through transitionToMode, which records the state
 * in mode and cross-fades between the list and the message/progress layout. onViewUnbound clears
 * the list and stops the subscription and any pending retry.
 */
package app.route

import kotlinx.coroutines.Dispatchers
import io.reactivex.android.schedulers.AndroidSchedulers

import io.reactivex.disposables.Disposable

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.TickAdapter
import app.auth.TrackedScreen
import app.common.disposeIfNotDisposed
import app.controller.BaseController
import app.controller.ControllerParams
import app.core.AnalyticsScreen
import app.core.RealmProvider
import logging.Logger
import app.ticks.TickLoader
import app.ticks.isRouteActive
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Route
import com.raltaren.android.model.isBoulder
import io.realm.Sort
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.raltaren.android.activity.MainActivity

class RouteTicksController(args: Bundle) : BaseController(args) {

    /**
     * Created on first access in onCreateView. The appController passed in is null when the
     * activity is not a MainActivity.
     */
    val adapter by lazy { TickAdapter(listOf(), false, (activity as? MainActivity)?.appController) }
    private var ticksSubscription: Disposable? = null
    lateinit var recyclerView: RecyclerView
    lateinit var activityLayout: View
    lateinit var progressBar: ProgressBar
    lateinit var messageTextView: TextView

    /**
     * Bundle.getInt gives 0 when args holds no value under routeIdKey.
     */
    private val routeId: Int = args.getInt(routeIdKey)
    /**
     * Counts the retries loadData has scheduled and caps them at five.
     */
    private var retryCount = 0
    private var retryJob: Job? = null
    /**
     * Holds the last state given to transitionToMode. The TickLoader callback reads it so that an
     * error or a zero count only replaces the Loading or Empty display.
     */
    var mode = LoadState.Ticks
        private set

    // <editor-fold defaultstate="collapsed" desc="Public Nested Class: LoadState">
    enum class LoadState {
        Loading,
        Error,
        Empty,
        Ticks
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Overrides">
    override fun createViewModel() = ControllerParams("Ticks", true, false)

    /**
     * Runs after onCreateView has set the lateinit views, which transitionToMode needs.
     */
    override fun onViewBound(view: View) {
        super.onViewBound(view)
        loadData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_route_ticks, container, false)
        recyclerView = view.findViewById(R.id.route_ticks_recycler_view)
        activity?.let {
            recyclerView.layoutManager = LinearLayoutManager(it)
        }

        recyclerView.adapter = adapter

        activityLayout = view.findViewById(R.id.activity_layout)
        progressBar = view.findViewById(R.id.progress_bar)
        messageTextView = view.findViewById(R.id.activity_message_text_view)

        return view
    }

    /**
     * Stops the Realm subscription and the retry coroutine so neither can update these views after
     * unbinding.
     */
    override fun onViewUnbound(view: View) {
        super.onViewUnbound(view)
        adapter.setTicks(listOf(), false)
        ticksSubscription?.disposeIfNotDisposed()
        retryJob?.cancel()
    }
    // </editor-fold>

    fun loadData() {
        // Drops any earlier subscription so that repeated calls, including retries, never stack
        // observers.
        ticksSubscription?.disposeIfNotDisposed()

        val route = RealmProvider.getCachedMainRealm(AppServices)
            .where(Route::class.java)
            .equalTo("id", routeId)
            .findFirst()

        // With retryCount at 0 through 4, loadData shows Loading and schedules another try. It
        // then increments the count. On the sixth miss the count is 5 and the screen goes to
        // Empty.
        if (route == null || route.packageRef == null) {
            if (retryCount >= 5) {
                transitionToMode(LoadState.Empty, true)
            } else {
                transitionToMode(LoadState.Loading, true)
                // Dispatchers.Main keeps the retried loadData, and its view updates, on the UI
                // thread.
                retryJob = GlobalScope.launch(Dispatchers.Main) {
                    delay(1000)
                    loadData()
                }
                retryCount++
            }
        } else {
            populateTicks(route)
        }
    }

    fun populateTicks(route: Route) {
        // For an active route the ticks are also fetched. The callback's view changes are posted
        // with runOnUiThread.
        if (isRouteActive(route)) {
            TickLoader.loadTicks(route.id, route.packageRef!!.id) { count, error ->
                activity?.runOnUiThread {
                    if (error != null) {
                        Logger.error(error, "Error loading ticks")
                        if (mode == LoadState.Loading || mode == LoadState.Empty)
                            transitionToMode(LoadState.Error, true)
                    } else if (mode == LoadState.Loading && count == 0) {
                        transitionToMode(LoadState.Empty, true)
                    }
                }
            }
        } else if (route.ticks.size == 0) {
            transitionToMode(LoadState.Empty, true)
        }

        // The Realm query runs asynchronously and is sorted newest dateString first. Results that
        // are not yet loaded or no longer valid are dropped, and each change is delivered on the
        // main thread. An empty result keeps the spinner while TickLoader.isActive.
        ticksSubscription = route.ticks
            .where()
            .sort("dateString", Sort.DESCENDING)
            .findAllAsync()
            ?.asFlowable()
            ?.filter { it.isLoaded }
            ?.filter { it.isValid }
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe {
                if (it.size == 0 && TickLoader.isActive) {
                    transitionToMode(LoadState.Loading, true)
                } else if (it.size == 0) {
                    transitionToMode(LoadState.Empty, true)
                } else {
                    adapter.setTicks(it, route.isBoulder)
                    transitionToMode(LoadState.Ticks, true)
                }
            }
    }

    override fun getTrackedScreen(): TrackedScreen? = AnalyticsScreen.RouteTicks

    /**
     * Ticks shows the RecyclerView. Every other state shows activityLayout instead.
     */
    fun transitionToMode(mode: LoadState, animated: Boolean) {
        this.mode = mode
        val isTicks = mode == LoadState.Ticks
        val recyclerViewVisibility = if (isTicks) View.VISIBLE else View.GONE
        val activityVisibility = if (isTicks) View.GONE else View.VISIBLE

        // Each view starts at the opposite alpha of its target. Its end action then applies the
        // final visibility, so the faded-out view ends GONE.
        if (animated) {
            // Both views stay visible while they cross-fade
            recyclerView.alpha = if (isTicks) 0f else 1f
            activityLayout.alpha = if (isTicks) 1f else 0f

            recyclerView.visibility = View.VISIBLE
            activityLayout.visibility = View.VISIBLE

            val desiredRecyclerViewAlpha = if (isTicks) 1f else 0f
            val desiredActivityAlpha = if (isTicks) 0f else 1f
            recyclerView
                .animate()
                .alpha(desiredRecyclerViewAlpha)
                .withEndAction {
                    recyclerView.visibility = recyclerViewVisibility
                }
            activityLayout
                .animate()
                .alpha(desiredActivityAlpha)
                .withEndAction {
                    activityLayout.visibility = activityVisibility
                }
        } else {
            recyclerView.visibility = recyclerViewVisibility
            activityLayout.visibility = activityVisibility
        }

        // Ticks mode leaves the message and progress views as they were, because activityLayout is
        // hidden then.
        if (mode == LoadState.Loading) {
            messageTextView.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
        } else if (mode == LoadState.Error) {
            messageTextView.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
            messageTextView.text = activity?.getText(R.string.route_ticks_error)
        } else if (mode == LoadState.Empty) {
            messageTextView.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
            messageTextView.text = activity?.getText(R.string.route_ticks_empty)
        }
    }

    companion object {
        /**
         * Argument key for the route id read into routeId.
         */
        val routeIdKey = "ROUTE_ID"
    }
}
