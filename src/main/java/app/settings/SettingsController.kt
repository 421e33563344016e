/*
 * Builds the settings screen as one list made by chaining several section adapters into a
 * BaseRecyclerAdapter. The list's height is recomputed whenever that combined adapter reports
 * changes. The account row either starts a Facebook login or logs the user out and resets the
 * authenticator. The Facebook login reports back through onLoginResult, which pops controllers and
 * refreshes the rows. The expanded state of the rock and boulder sections survives view-state
 * saves through two Bundle keys.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import analytics.AnalyticsEvents
import analytics.RemoteConfigManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.BaseRecyclerAdapter
import app.api.OnxAuthenticator
import app.api.OnxAuthenticatorImpl
import app.api.UserProfile
import app.auth.LoginStatus
import app.common.dpToPx
import app.container.HomeController
import app.controller.ContainerController
import app.controller.ControllerParams
import app.controller.ImmersiveController
import app.controller.RecyclerSyncController
import app.core.AnalyticsScreen
import app.login.FacebookLoginController
import app.login.LoginListener
import app.login.addLoginListener
import app.login.removeLoginListener
import com.raltaren.android.AppPreferences
import com.raltaren.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsController : RecyclerSyncController(), LoginListener {

    override fun getTrackedScreen() = AnalyticsScreen.Settings
    override lateinit var recyclerView: RecyclerView
    lateinit var adapter: BaseRecyclerAdapter
    lateinit var rockAdapter : RockRatingAdapter
    lateinit var boulderAdapter : BoulderRatingAdapter
    /**
     * This starts as null and is built by the first logout coroutine, using that coroutine's
     * scope. Later logouts reuse it.
     */
    private var authClient : OnxAuthenticator? = null


    /**
     * Both pixel values are computed once, when the controller is constructed. They are passed
     * unchanged to every scheduleHeightUpdate call.
     */
    val verticalPadding = 56.dpToPx()
    val minHeight = 250.dpToPx()

    override fun createViewModel() = ControllerParams("Settings", true)

    /**
     * This needs onCreateView to have run with an activity, because adapter is lateinit and is
     * read below.
     */
    override fun onLoginResult(userProfile: UserProfile?) {
        // Each pop runs only if its own hasRootController() check passes right before it, so
        // popCurrentController() may run zero, one or two times.
        if(router.hasRootController()){
            router.popCurrentController()
        }

        if(router.hasRootController()){
            router.popCurrentController()
        }

        // The observer registered in onCreateView hears this through onChanged, so the height is
        // rescheduled as well.
        adapter.notifyDataSetChanged()

        // With a null profile, only the pops and the refresh happen, and nothing is logged.
        userProfile?.apply {
            AnalyticsEvents.loggedInStatus(LoginStatus.LoggedIn)
            AnalyticsEvents.setFirebaseUserId(id.toString())
        }
    }

    override fun onViewBound(view: View) {
        super.onViewBound(view)

        // Sizes the list to its rows plus 56dp, at least 250dp tall; the data observer
        // reuses the same values.
        scheduleHeightUpdate(animate = true, verticalPadding = verticalPadding, minHeight = minHeight)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_settings, container, false)
        val activity = activity

        // Without an activity, the bare inflated view is returned and every lateinit field stays
        // unassigned. Any later access to those fields, such as in onRestoreViewState, would then
        // throw.
        if(activity != null){
            recyclerView = view.findViewById(R.id.settings_recyclerView)
            recyclerView.layoutManager = LinearLayoutManager(activity)

            adapter = BaseRecyclerAdapter()

            rockAdapter = RockRatingAdapter(activity)
            rockAdapter.showTopSeparator = true
            boulderAdapter = BoulderRatingAdapter(activity)
            // The order of the addAdapter calls sets the order of the sections: rock, boulder,
            // units, account and, if enabled, storage.
            adapter.addAdapter(rockAdapter)
            adapter.addAdapter(boulderAdapter)

            val accountAdapter = AccountAdapter()
            accountAdapter.listener = (object : AccountAdapter.Listener {
                override fun onLoginRequested() {
                    // With no stored user the row starts login; otherwise it logs out.
                    if (AppPreferences.user == null) {
                        // This listener is one-shot: it removes itself after its first result, so
                        // repeated logins don't stack callbacks. It runs alongside this
                        // controller's own onLoginResult.
                        this@SettingsController.addLoginListener(object : LoginListener {
                            override fun onLoginResult(userProfile: UserProfile?) {
                                // If the tracked screen is null, the tag becomes an empty string.
                                router.popToTag(getTrackedScreen()?.token.orEmpty())
                                // The email, password and privacy steps open over Settings in its container's modal router.
                                (parentController as? ContainerController)?.modalRouter?.setBackstack(emptyList(), null)
                                this@SettingsController.removeLoginListener(this)
                            }
                        })

                        val fbController = FacebookLoginController.FACTORY.newInstance(showSkip = false)
                        fbController.pendingTarget = this@SettingsController
                        push(fbController)
                    } else {
                        // The user is cleared before the redraw so the account row already shows
                        // the logged-out state.
                        AppPreferences.user = null
                        adapter.notifyDataSetChanged()

                        // If the activity is already gone, the user is still cleared but the
                        // authenticator is left untouched.
                        this@SettingsController.activity?.apply {
                            launch (Dispatchers.Main) {
                                if (authClient == null) {
                                    authClient = OnxAuthenticatorImpl(
                                        context = this@apply,
                                        coroutineScope = this,
                                        appUrlScheme = getString(R.string.app_url_scheme)
                                    )
                                }

                                // Both calls run in one coroutine on the main dispatcher, with
                                // reset strictly before shutdown.
                                authClient?.reset()
                                authClient?.shutdown()
                            }
                        }
                    }
                }
            })

            adapter.addAdapter(UnitsAdapter())
            adapter.addAdapter(accountAdapter)

            // The flag is read once per view creation, so a remote change only shows the next time
            // onCreateView runs.
            var isPhotoStorageManagementEnabled = RemoteConfigManager.getInstance().isPhotoStorageManagementEnabled()

            if (isPhotoStorageManagementEnabled) {
                // The clicked view is ignored. The handler first pops the immersive parent's
                // controller and then checks the container's current controller, so it is the
                // controller left after the pop that must be a HomeController.
                val settingsAdapter = SettingsAdapter {
                    (parentController as? ImmersiveController)?.apply {
                        popController()
                        (parentController as? ContainerController)
                            ?.currentController
                            ?.apply {
                                if (this is HomeController) {
                                    openPhotoStorageScreen()
                                }
                            }
                    }
                }
                adapter.addAdapter(settingsAdapter)
            }
            recyclerView.adapter = adapter

            // Full changes, insertions and removals all trigger the same resize. Range changes and
            // moves keep the default empty callbacks, so they leave the height unchanged.
            adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    scheduleHeightUpdate(animate = true, verticalPadding = verticalPadding, minHeight = minHeight)
                }

                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    scheduleHeightUpdate(animate = true, verticalPadding = verticalPadding, minHeight = minHeight)
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    scheduleHeightUpdate(animate = true, verticalPadding = verticalPadding, minHeight = minHeight)
                }
            })
        }

        return view
    }

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)

        // A missing key reads as false, so the sections come back collapsed. The keys must match
        // those written in onSaveViewState.
        rockAdapter.expanded = savedViewState.getBoolean("ROCK_EXP")
        boulderAdapter.expanded = savedViewState.getBoolean("BOULDER_EXP")
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)

        outState.putBoolean("ROCK_EXP", rockAdapter.expanded)
        outState.putBoolean("BOULDER_EXP", boulderAdapter.expanded)
    }
}
