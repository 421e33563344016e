/*
 * Sends user-action events and user properties to the app's analytics service, and for startup,
 * sign-up and login also to Braze. Each function reads the shared services from AppServices at
 * call time and skips any service that is null, so a call made before a service exists records
 * nothing there. Analytics parameters go in a Bundle, while Braze parameters go in a JSONObject
 * wrapped in BrazeProperties. Sign-up and login also tie the Braze profile to the user.
 * InterstitialAction turns a link source into the "action" value attached to interstitial and
 * button events.
 */
package analytics

import android.os.Bundle
import com.braze.models.outgoing.BrazeProperties
import app.auth.AuthorizationStatus
import app.auth.LoginStatus
import links.ActionResolver.UrlActionSource
import com.raltaren.android.AppServices
import org.json.JSONObject
import units.ActivityType

object AnalyticsEvents {

    fun tappedInterstitial(origin: String?, buttonName: String?, action: InterstitialAction?) {
        AppServices.analytics?.run {
            val bundle = Bundle().apply {
                // A null argument leaves its key out of the bundle entirely rather than storing a
                // null value.
                origin?.let { putString("origin", it) }
                buttonName?.let { putString("buttonName", it) }
                // The action contributes its string value, e.g. Store puts "store" under "action".
                action?.run { putString("action", value) }
            }
            logEvent("tappedInterstitial", bundle)
        }
    }

    fun closedInterstitial(origin: String?) {
        AppServices.analytics?.run {
            val bundle = Bundle().apply {
                origin?.let { putString("origin", it) }
            }
            logEvent("closedInterstitial", bundle)
        }
    }

    fun tappedOnxButton(
        origin: String,
        buttonName: String,
        skipInterstitial: Boolean,
        action: InterstitialAction?,
    ) {
        AppServices.analytics?.run {
            val bundle = Bundle().apply {
                putString("origin", origin)
                putString("buttonName", buttonName)
                putBoolean("skipInterstitial", skipInterstitial)
                action?.run { putString("action", value) }
            }
            logEvent("tappedOnxButton", bundle)
        }
    }

    fun mainActivityStarted() {
        AppServices.analytics?.run {
            // The origin is always the Climb activity type's display name, whatever actually
            // started the activity.
            logEvent("main_activity_started_ap", Bundle().apply {
                putString("origin", ActivityType.Climb.getDisplayName())
            })
        }

        AppServices.braze?.run {
            val obj = JSONObject().put("origin", ActivityType.Climb.getDisplayName())
            logCustomEvent("main_activity_started_ap", BrazeProperties(obj))
        }
    }

    fun tappedHelpCenter() {
        AppServices.analytics?.run {
            // Passes null rather than an empty Bundle, so the event carries no parameters.
            logEvent("tappedHelpCenter", null)
        }
    }

    fun tappedRateApp() {
        AppServices.analytics?.run {
            logEvent("tappedRateApp", null)
        }
    }

    fun signUp(method: String, userId: Long, onxId: String?) {
        AppServices.analytics?.run {
            val bundle = Bundle().apply {
                putString("method", method)
            }
            // The analytics event carries only the method; the user id goes to Braze further down.
            logEvent("sign_up", bundle)
        }

        AppServices.braze?.run {
            // Braze receives the lowercased display name here, while mainActivityStarted sends it
            // unchanged.
            val origin = ActivityType.Climb.getDisplayName().lowercase()
            val obj = JSONObject().put("origin", origin).put("method", method)
            logCustomEvent("user_signup", BrazeProperties(obj))
        }
        // The alias and attribute are applied to whichever user Braze holds as current, before any
        // changeUser call below switches users.
        setAdventureProjectId(userId)
        // With a null onxId, Braze keeps its current user.
        onxId?.let { setBrazeUser(it) }
    }

    fun login(method: String, userId: Long, onxId: String?) {
        AppServices.analytics?.run {
            val bundle = Bundle().apply {
                putString("method", method)
            }
            logEvent("login", bundle)
        }

        AppServices.braze?.run {
            val origin = ActivityType.Climb.getDisplayName().lowercase()
            val obj = JSONObject().put("origin", origin).put("method", method)
            logCustomEvent("user_login", BrazeProperties(obj))
        }
        setAdventureProjectId(userId)
        onxId?.let { setBrazeUser(it) }
    }

    /**
     * Stores the numeric id as a decimal string (42 becomes "42") twice: once as an alias labelled
     * "adventure_project_id" and once as a custom attribute of the same name. Does nothing if
     * Braze or its current user is null.
     */
    private fun setAdventureProjectId(projectId: Long) {
        AppServices.braze?.currentUser?.run {
            val strId = projectId.toString()
            addAlias(strId, "adventure_project_id")
            setCustomUserAttribute("adventure_project_id", strId)
        }
    }

    fun setBrazeUser(onxId: String) {
        AppServices.braze?.changeUser(onxId)
    }

    fun locationAuthorization(authorization: AuthorizationStatus) {
        // Records the enum constant's name as the user property value.
        AppServices.analytics?.setUserProperty("location_authorization", authorization.name)
    }

    fun setFirebaseUserId(userId: String) {
        AppServices.analytics?.setUserId(userId)
    }

    fun loggedInStatus(status: LoginStatus) {
        AppServices.analytics?.setUserProperty("logged_in_status", status.name)
    }

    fun packageInstalled(id: Int, title: String) {
        AppServices.analytics?.run {
            val bundle = Bundle().apply {
                putInt("package_id", id)
                putString("title", title)
            }
            logEvent("package_installed", bundle)
        }
    }

    /**
     * value is the string logged under the "action" key.
     */
    enum class InterstitialAction(val value: String) {
        Dismiss("dismiss"),
        Store("store"),
        BackcountryApp("backcountry_app");

        companion object {
            /**
             * Only STORE and BC_APP map to an action; any other source, or null, gives null, so no
             * "action" key is logged. Dismiss is never returned from here.
             */
            fun fromSource(source: UrlActionSource?): InterstitialAction? {
                return when (source) {
                    UrlActionSource.STORE -> Store
                    UrlActionSource.BC_APP -> BackcountryApp
                    else -> null
                }
            }
        }
    }
}
