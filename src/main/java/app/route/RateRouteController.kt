/*
 * Lets the user rate a route with stars and, optionally, a safety rating and difficulty grades per
 * route type, then stores the result in the user Realm and starts a rating sync. Once the view
 * exists, loadRating reads the route and any saved rating into two UserRouteRating objects. rating
 * is the object that gets saved, and draftRating holds values that are copied into rating when
 * difficulty mode is switched on. setMode toggles the layout and calls showRating, whose listeners
 * write user input back into rating. saveRating persists rating on the IO scope, logs any failure,
 * and pops the parent ImmersiveController either way.
 */
package app.route

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import logging.Logger
import app.auth.TrackedScreen
import app.common.inflateView
import app.controller.BaseController
import app.controller.ControllerParams
import app.controller.ImmersiveController
import app.controller.ViewAttachListener
import app.core.AnalyticsScreen
import app.core.RealmProvider
import app.routefinder.GradeOption
import app.routefinder.RouteType
import app.sync2.SyncManager
import com.aigestudio.wheelpicker.WheelPicker
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Route
import com.raltaren.android.model.UserRoute
import com.raltaren.android.model.UserRouteRating
import com.raltaren.android.model.UserSyncType
import com.raltaren.android.model.toUserRoute
import com.raltaren.android.widget.EditableStarView
import java.util.Date
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import net.daldetra.aputils.widget.starview.StarView

class RateRouteController(args: Bundle): BaseController(args), ViewAttachListener {
    companion object {
        /**
         * Bundle key for the route id; RateRouteScreen.newInstance writes it and this controller
         * reads it.
         */
        val routeIdKey: String = "ROUTE_ID"
    }
    /**
     * The title given here is also read back by onTitleViewInflated, which calls this again.
     */
    override fun createViewModel(): ControllerParams {
        return ControllerParams("Rate Route", true, false, customTitleLayout = R.layout.side_buttons_toolbar, showClose = false)
    }
    override fun getTrackedScreen(): TrackedScreen = AnalyticsScreen.RateRoute


    lateinit var titleView: View
    lateinit var starsView: EditableStarView
    lateinit var safetySelector: RadioGroup
    lateinit var ratingSelectorLayout: LinearLayout
    lateinit var addDifficultyLayout: FrameLayout
    lateinit var safetyLayout: LinearLayout

    /**
     * Bundle.getInt yields 0 when the key is absent.
     */
    val routeId = args.getInt(routeIdKey)
    /**
     * The rating that saveRating persists; the star, safety and picker listeners all write into
     * it.
     */
    val rating = UserRouteRating()
    /**
     * Difficulty and summary values staged by loadRating, either from the route itself or from a
     * saved rating; they reach rating only through copyDraftToRating.
     */
    private val draftRating = UserRouteRating()
    private var mode = RatingMode.StarsOnly

    /**
     * loadRating runs here, not earlier, because setMode and showRating use the lateinit views
     * assigned in createView.
     */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        loadRating()
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_rate_route, container, false)
        starsView = view.findViewById<EditableStarView>(R.id.rating_stars_view).apply {
            displayMode = StarView.DisplayMode.All
            ratingMode = StarView.RatingMode.Bomb
            ratingStyle = StarView.RatingStyle.User
            // Both assignments happen before the listener is attached, so the view ends at 0 stars
            // without writing anything into rating.
            rating = 1f
            rating = 0f
            ratingChangedListener = object: StarView.RatingChangedListener {
                override fun onRatingChanged(rating: Float, fromUser: Boolean) {
                    this@RateRouteController.rating.ratingValue = rating
                }
            }
        }
        safetyLayout = view.findViewById<LinearLayout>(R.id.safetyLayout).apply {
            safetySelector = this.findViewById<RadioGroup>(R.id.safety_selector)
            safetySelector.setOnCheckedChangeListener { group, checkedId ->
                SafetyRating.fromResourceId(checkedId).let {
                    // An id with no matching SafetyRating leaves the summary unchanged. NA is stored as
                    // an empty summary, which showRating maps back to NA.
                    if (it != null) {
                        if (it != SafetyRating.NA) {
                            this@RateRouteController.rating.summary = it.name
                        } else {
                            this@RateRouteController.rating.summary = ""
                        }
                    }
                }
            }
        }
        addDifficultyLayout = view.findViewById<FrameLayout>(R.id.addDifficultyLayout).apply {
            this.findViewById<Button>(R.id.addDifficultyButton).setOnClickListener {
                // Switching modes copies draftRating into rating, so the pickers open on the
                // staged values.
                setMode(RatingMode.StarsAndDifficulty)
            }
        }

        ratingSelectorLayout = view.findViewById<LinearLayout>(R.id.rating_selector_layout)
        view.findViewById<View>(R.id.save_button).apply {
            setOnClickListener {
                saveRating()
            }
        }
        // Raises the footer by one unit of elevation.
        ViewCompat.setElevation(view.findViewById(R.id.footer_view), container.context.resources.getDimension(R.dimen.unit))
        return view
    }

    /**
     * Overwrites all seven difficulty and summary fields, including any the user already changed,
     * so it must only run when difficulty mode is entered.
     */
    fun copyDraftToRating() {
        rating.photoCount = draftRating.photoCount
        rating.order = draftRating.order
        rating.favoriteCount = draftRating.favoriteCount
        rating.priority = draftRating.priority
        rating.height = draftRating.height
        rating.ratingCount = draftRating.ratingCount
        rating.summary = draftRating.summary
    }

    /**
     * Both the footer save button and the toolbar apply button call this.
     */
    fun saveRating() {
        rating.lastModified = Date()
        AppServices.mainScope.launch {
            val result = AppServices.ioScope.async {
                var exception: Exception? = null
                RealmProvider.openUserRealm(AppServices).use { realm ->
                    try {
                        realm.executeTransaction {
                            // routeId is set in loadRating; this lookup depends on that.
                            var route: UserRoute? = realm.where(UserRoute::class.java).equalTo("id", rating.routeId).findFirst()
                            // The route has no user copy yet, so one is built from the main
                            // Realm's Route and then inserted below.
                            if (route == null) {
                                route = RealmProvider.openMainRealm(AppServices).use {
                                    it.where(Route::class.java).equalTo("id", routeId).findFirst()?.toUserRoute()
                                }
                            }

                            // If neither Realm has the route, the transaction commits nothing, yet
                            // the sync still runs and the screen still closes.
                            if (route != null) {
                                // copyToRealmOrUpdate returns the managed copy, and the route
                                // links to that copy rather than to the unmanaged rating.
                                route.routeRating = realm.copyToRealmOrUpdate(rating)
                                realm.insertOrUpdate(route)
                            }
                        }
                        // The sync starts only after the transaction has committed, since a throw
                        // from executeTransaction skips this line.
                        SyncManager.syncType(UserSyncType.RouteRatings)
                    } catch (ex: Exception) {
                        exception = ex
                    } finally {
                        // Roll back a transaction left open by a failure
                        if (realm.isInTransaction) {
                            realm.cancelTransaction()
                        }
                    }
                }
                // The async result is the caught exception, or null on success.
                exception
            }.await()

            result?.let {
                // A failure is only logged; the screen closes below either way.
                Logger.error(result, "Error saving rating")
            }

            (parentController as? ImmersiveController)?.popController()
        }
    }

    override fun onTitleViewInflated(view: View) {
        titleView = view

        // Cancel closes the screen without saving anything.
        titleView.findViewById<View>(R.id.cancel_button).setOnClickListener { (parentController as? ImmersiveController)?.popController() }
        titleView.findViewById<Button>(R.id.apply_button)?.let {
            it.setOnClickListener { saveRating() }
            it.setText(R.string.add_tick_save_short)
        }
        titleView.findViewById<TextView>(R.id.title_text_view).apply {
            text = createViewModel().title
        }
    }

    /**
     * Copies the route's own values into draftRating first; positive values from a saved rating
     * then replace them. Example: route height 5 and saved height 0 leaves the draft height at 5,
     * but mode stays StarsOnly unless some saved field is positive.
     */
    fun loadRating() {
        RealmProvider.openUserRealm(AppServices).use {
            val route = it.where(UserRoute::class.java).equalTo("id", routeId).findFirst()
            (route ?: RealmProvider.getCachedMainRealm(AppServices).where(Route::class.java).equalTo("id", routeId).findFirst())?.let {
                draftRating.photoCount = it.photoCount
                draftRating.order = it.order
                draftRating.favoriteCount = it.favoriteCount
                draftRating.priority = it.priority
                draftRating.height = it.height
                draftRating.ratingCount = it.ratingCount
                draftRating.summary = it.summary
            }
            val routeRating = route?.routeRating
            // routeId is always set, even with no saved rating, so saveRating can find or create
            // the route.
            rating.routeId = routeId
            routeRating?.let {
                rating.id = it.id
                rating.appId = it.appId
                rating.createdDate = it.createdDate
                rating.lastModified = it.lastModified
                rating.syncState = it.syncState
                rating.lastSynced = it.lastSynced
                rating.ratingValue = it.ratingValue
                if (it.photoCount > 0) {
                    draftRating.photoCount = it.photoCount
                    mode = RatingMode.StarsAndDifficulty
                }

                if (it.favoriteCount > 0) {
                    draftRating.favoriteCount = it.favoriteCount
                    mode = RatingMode.StarsAndDifficulty
                }

                if (it.order > 0) {
                    draftRating.order = it.order
                    mode = RatingMode.StarsAndDifficulty
                }

                if (it.priority > 0) {
                    draftRating.priority = it.priority
                    mode = RatingMode.StarsAndDifficulty
                }

                if (it.height > 0) {
                    draftRating.height = it.height
                    mode = RatingMode.StarsAndDifficulty
                }

                if (it.ratingCount > 0) {
                    draftRating.ratingCount = it.ratingCount
                    mode = RatingMode.StarsAndDifficulty
                }

                if (it.summary.isNotEmpty()) {
                    draftRating.summary = it.summary
                    mode = RatingMode.StarsAndDifficulty
                }
            }

            // Any positive saved field, or a non-empty summary, opens difficulty mode directly.
            setMode(mode)
        }
    }

    enum class RatingMode {
        StarsOnly,
        StarsAndDifficulty,
    }

    /**
     * In StarsOnly mode only the add-difficulty button is visible; the selector and safety
     * sections are hidden.
     */
    fun setMode(mode: RatingMode) {
        this.mode = mode

        if (mode == RatingMode.StarsAndDifficulty) {
            copyDraftToRating()
            ratingSelectorLayout.visibility = View.VISIBLE
            safetyLayout.visibility = View.VISIBLE
            addDifficultyLayout.visibility = View.GONE
        } else {
            ratingSelectorLayout.visibility = View.GONE
            safetyLayout.visibility = View.GONE
            addDifficultyLayout.visibility = View.VISIBLE
        }

        showRating(rating)
    }

    /**
     * Renders rating into the views; the safety and picker parts run only in StarsAndDifficulty
     * mode.
     */
    fun showRating(userRating: UserRouteRating) {
        starsView.rating = userRating.ratingValue

        if (mode == RatingMode.StarsAndDifficulty) {
            // An empty or unknown summary fails valueOf and is shown as NA.
            val summary = try {
                SafetyRating.valueOf(userRating.summary)
            } catch (e: Exception) {
                SafetyRating.NA
            }
            safetySelector.check(summary.resourceId)

            // Each route type is paired with the rating field it edits; types whose value is 0 or
            // less get no picker.
            val optionsToShow = listOf(
                Pair(RouteType.Rock, userRating.photoCount),
                Pair(RouteType.Boulder, userRating.favoriteCount),
                Pair(RouteType.Ice, userRating.priority),
                Pair(RouteType.Mixed, userRating.height),
                Pair(RouteType.Aid, userRating.order)
            ).filter { it.second > 0 }

            // With no positive grade, this returns before clearing, so any pickers already in the
            // layout stay.
            if (optionsToShow.isEmpty()) return

            ratingSelectorLayout.apply {
                removeAllViews()
                optionsToShow.forEach { pair ->
                    val view = inflateView(R.layout.rating_selector_item).apply {
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    }
                    addView(view)

                    view.findViewById<TextView>(R.id.title_text_view).apply {
                        text = ratingSelectorLayout.context.resources.getString(R.string.rating_selector, pair.first.name)
                    }
                    val data = pair.first.primaryGrades

                    view.findViewById<WheelPicker>(R.id.rating_wheel_picker).apply {
                        this.data = data
                        // indexOf gives -1 when the stored value matches none of the type's
                        // primary grades.
                        selectedItemPosition = data.map { it.gradeValue }.indexOf(pair.second)
                        // The tag carries the route type name to the shared selection listener.
                        tag = pair.first.name
                        setOnItemSelectedListener { picker, data, position ->
                            val typeName = picker.tag as? String
                            val value = data as? GradeOption
                            if (typeName != null && value != null) {
                                applyPickerSelection(value.gradeValue, typeName)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An unknown type name becomes null and changes nothing; each known type writes to the same
     * field that showRating read for it.
     */
    fun applyPickerSelection(value: Int, type: String) {
        val routeType = try {
            RouteType.valueOf(type)
        } catch (e: Exception) {
            null
        }
        when (routeType) {
            RouteType.Rock -> rating.photoCount = value
            RouteType.Boulder -> rating.favoriteCount = value
            RouteType.Ice -> rating.priority = value
            RouteType.Mixed -> rating.height = value
            RouteType.Aid -> rating.order = value
            else -> {}
        }
    }
}
