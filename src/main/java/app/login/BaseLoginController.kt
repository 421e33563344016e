/*
 * Login screens built on this base share one layout: the subclass's login view, a progress view
 * and a cancel button, switched by updateMode while the controller's height animates to follow the
 * content. Facebook, onx OAuth or subclass flows all end in handleLoggedIn. On IO it may first
 * connect cached onx credentials, then on the UI thread it requires privacy-policy agreement
 * before saving the user and calling finishLogin. An onx "account already exists" failure caches
 * the credentials in the companion and opens ConfirmLoginController, so the next successful login
 * connects them. Errors and cancels return the screen to its idle state.
 */
package app.login

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

import analytics.AnalyticsEvents
import analytics.LoginProvider
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.LinearLayout
import app.api.ActivityLauncher
import app.api.OnxAuthenticator
import app.api.OauthResponse
import app.api.OnxAuthenticatorImpl
import app.api.UserProfile
import app.controller.BaseController
import app.controller.ImmersiveController
import app.permission.PermissionActivity
import logging.Logger
import com.facebook.login.LoginManager
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.facebook.internal.CallbackManagerImpl
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.daldetra.aputils.api.ApiError
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min

/**
 * The controller is its own global layout listener, registered only between onAttach and onDetach,
 * so height tracking runs only while attached.
 */
abstract class BaseLoginController: BaseController, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Loading shows the progress view and hides the login content; Normal does the reverse.
     */
    enum class LoginMode { Loading, Normal }

    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Mode from the last updateMode call made while attached; compared with the new mode to decide
     * whether the cancel button fades in.
     */
    private var mode: LoginMode = LoginMode.Normal
    /**
     * Height last handed to the animator. It is null until the first animation and reset on
     * detach, so a re-attached view animates again even to the same height.
     */
    private var lastAnimatedHeight: Int? = null

    /**
     * Handed on to child login controllers such as the email controller, so they report to the
     * same listener.
     */
    var pendingTarget: LoginListener? = null
    private var authenticator: OnxAuthenticator? = null
    /**
     * Built on first access, and only when an activity is present; otherwise it stays null and
     * callers fall back to the idle state. onDetach shuts it down and clears it, so the next
     * access after re-attach builds a new one.
     */
    val onxAuthenticator: OnxAuthenticator?
        get() {
            if (authenticator == null) {
                val activity = activity
                if (activity != null) {
                    val urlScheme = activity.getString(R.string.app_url_scheme)
                    authenticator = OnxAuthenticatorImpl(activity, this, urlScheme)
                }
            }
            return authenticator
        }

    lateinit var contentLayout: ViewGroup
    lateinit var contentView: View
    lateinit var loadingView: View
    lateinit var cancelButton: Button
    constructor(args: Bundle): super(args)
    constructor(): super()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val contentRoot = inflater.inflate(R.layout.controller_login, container, false)

        contentLayout = contentRoot.findViewById(R.id.content_layout)


        contentView = createLoginView(inflater, contentLayout)
        loadingView = contentRoot.findViewById(R.id.progress_layout)

        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        // Full width with wrap-content height, so contentLayout's height follows the subclass view
        // and feeds onGlobalLayout.
        contentLayout.addView(contentView, layoutParams)

        cancelButton = contentRoot.findViewById(R.id.cancel_button)
        cancelButton.setOnClickListener { onCancelClicked(it) }

        return contentRoot
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        view.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    /**
     * Also clears the authenticator, so no OAuth flow keeps a reference to a detached controller.
     */
    override fun onDetach(view: View) {
        super.onDetach(view)
        lastAnimatedHeight = null
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        authenticator?.shutdown()
        authenticator = null
    }

    abstract fun createLoginView(inflater: LayoutInflater, container: ViewGroup): View

    /**
     * Only an ImmersiveController parent is popped; under any other parent the click does nothing.
     */
    private fun onCancelClicked(view: View) {
        (parentController as? ImmersiveController)?.popController()
    }

    /**
     * Ignored while detached, and then this.mode is left unchanged too. With animate, each view's
     * visibility is applied only in its fade's end action, so a view fading out stays laid out
     * until its alpha reaches its target.
     */
    fun updateMode(mode: LoginMode, animate: Boolean) {
        if (!isAttached) {
            return
        }

        val (contentVisibility, progressVisibility) =
            if (mode == LoginMode.Normal) {
                Pair(View.VISIBLE, View.GONE)
            } else {
                Pair(View.GONE, View.VISIBLE)
            }

        if (animate) {
            val contentAlpha = if (mode == LoginMode.Normal) 1f else 0f
            val progressAlpha = if (mode == LoginMode.Loading) 1f else 0f

            contentView.animate().alpha(contentAlpha).withEndAction {
                applyContentVisibility(contentVisibility)
            }

            loadingView.animate().alpha(progressAlpha).withEndAction {
                applyLoadingVisibility(progressVisibility)
            }
        } else {
            contentView.visibility = contentVisibility
            loadingView.visibility = progressVisibility
        }

        // The cancel button fades in only on a Normal-to-Loading change; repeated Loading calls
        // leave it alone. Going back to Normal cancels a pending fade-in job before hiding the
        // button, and INVISIBLE keeps its layout space.
        if (mode == LoginMode.Loading && this.mode == LoginMode.Normal) {
            modeJob = launch {
                cancelButton.alpha = 0f
                cancelButton.visibility = View.VISIBLE
                cancelButton.animate().alpha(1f)
                // Cleared once the fade-in has started, so a later cancel has nothing to stop.
                modeJob = null
            }
        } else if (mode == LoginMode.Normal) {
            modeJob?.cancel()
            cancelButton.visibility = View.INVISIBLE
        }

        this.mode = mode
    }

    /**
     * Holds the cancel-button fade-in job so that switching back to Normal can cancel it.
     */
    private var modeJob: Job? = null

    private fun applyLoadingVisibility(visibility: Int) {
        loadingView.visibility = visibility
    }

    private fun applyContentVisibility(visibility: Int) {
        contentView.visibility = visibility
    }

    /**
     * Consumes the cached onx credentials by clearing them before the connect, so a failed connect
     * is not retried on a later login. Returns true when the connect succeeds (the saved user then
     * gains the token as onxId) or the server answers "account already connected"; false when
     * nothing is cached or any other error occurs. handleLoggedIn calls it on IO.
     */
    fun tryConnectOnxCredentials(user: UserProfile): Boolean {
        // The return inside run leaves tryConnectOnxCredentials itself, so the final return false
        // is reached only when no credentials are cached.
        cachedOnxCredentials?.run {
            cachedOnxCredentials = null
            return try {
                AppServices.createApi().connectAccount(token, user)
                AppPreferences.user = user.copy(onxId = token)
                showConnectOnxSuccess()
                true
            } catch (e: java.lang.Exception) {
                Logger.error(e, "Error logging in")

                if (e.message == "account already connected") {
                    showConnectOnxSuccess()
                    true
                } else {
                    false
                }
            }
        }

        return false
    }

    /**
     * Posted to Main because it is reached from the IO coroutine in handleLoggedIn; acknowledging
     * the dialog returns to idle.
     */
    private fun showConnectOnxSuccess() {
        launch(Main) {
            activity?.run {
                MaterialDialog.Builder(this)
                    .title(R.string.generic_success)
                    .content(R.string.login_connect_onx_success)
                    .positiveText(R.string.generic_error_ack)
                    .onPositive { _, _ -> showIdleState() }
                    .show()
            }
        }
    }

    private fun onErrorDialogDismissed(dialog: MaterialDialog, which: DialogAction) {
        showIdleState()
    }

    /**
     * A null message shows the generic login error. The dialog is built on the calling thread, so
     * callers off the main thread wrap this call, as handleOauthError does with launch(Main).
     */
    fun showLoginError(message: String? = null) {
        activity?.run {
            val displayMsg = message ?: resources.getString(R.string.generic_login_error_message)
            MaterialDialog.Builder(this)
                .title(R.string.generic_error_title)
                .content(displayMsg)
                .positiveText(R.string.generic_error_ack)
                .onPositive(this@BaseLoginController::onErrorDialogDismissed)
                .show()
        }
    }

    /**
     * Lets IO coroutines switch mode on the main thread.
     */
    suspend fun updateModeMain(mode: LoginMode, animate: Boolean) = withContext(Main) {
        updateMode(mode, animate)
    }

    /**
     * Runs on every layout pass while attached; animateContentHeight drops repeats.
     */
    override fun onGlobalLayout() {
        animateContentHeight(contentLayout.height)
    }

    /**
     * Aims at the smaller of the content height and the parent view's height minus the action bar.
     * Example: parent 1800, action bar 150, content 2000 gives 1650; content 900 gives 900. The
     * action bar counts as 0 when the activity is not a PermissionActivity.
     */
    fun animateContentHeight(targetHeight: Int) {
        // The first check compares the raw target, the second the clamped one, so a new target
        // that clamps to the height already reached starts no animation.
        if (lastAnimatedHeight?.run { targetHeight == this } == true) {
            return
        }

        val parentHeight = parentController?.view?.height ?: 0
        val actionBarOffset = (activity as? PermissionActivity)?.getActionBarHeight() ?: 0
        val actualHeight = min(parentHeight - actionBarOffset, targetHeight)
        if (lastAnimatedHeight == actualHeight) {
            return
        }

        // Starts from the view's current height, or 0 when there is no view, and eases out over
        // 250 ms.
        val animator = ValueAnimator.ofInt(view?.height ?: 0, actualHeight).apply {
            interpolator = DecelerateInterpolator()
            duration = 250L
            addUpdateListener(this@BaseLoginController::onHeightAnimationFrame)
        }

        animator.start()
        // Recorded at start, not at the end, so layout passes caused by the animation itself
        // compare against the destination and return early.
        lastAnimatedHeight = actualHeight
    }

    /**
     * Each frame writes the interpolated height into the view's layout params and asks for a new
     * layout.
     */
    private fun onHeightAnimationFrame(animator: ValueAnimator) {
        view?.layoutParams?.height = animator.animatedValue as Int
        view?.requestLayout()
    }

    /**
     * A null user, as from the confirm screen's Cancel, skips analytics but still notifies
     * listeners. memberSince is read as seconds: memberSince 1000 becomes 1_000_000 ms, and at now
     * = 1_030_000 ms the 30_000 ms gap is under 60_000, so it counts as a sign-up. Only FACEBOOK
     * and ONX report sign-ups; other providers always report a login.
     */
    fun finishLogin(user: UserProfile?, loginMethod: LoginProvider) {

        user?.run {

            val justSignedUp =
                System.currentTimeMillis() - (memberSince * 1000L) < 60_000

            if (justSignedUp
                && loginMethod.let { it == LoginProvider.FACEBOOK || it == LoginProvider.ONX }
            ) {
                AnalyticsEvents.signUp(loginMethod.toString().lowercase(), id, onxId)
            } else {
                AnalyticsEvents.login(loginMethod.toString().lowercase(), id, onxId)
            }
        }

        notifyLoginListeners(user)
    }

    fun openEmailRegistration() {
        // The new controller inherits pendingTarget, so its result reaches the same listener.
        val controller = EmailLoginController().also { it.pendingTarget = pendingTarget }
        routeToChild(controller)
    }

    /**
     * Runs on IO because tryConnectOnxCredentials calls the API. The login success dialog shows
     * only when no onx connect happened, since a connect shows its own dialog. A connect also
     * reports the login as ONX whatever loginMethod was passed.
     */
    fun handleLoggedIn(user: UserProfile, loginMethod: LoginProvider) {

        launch(IO) {

            val onxCredentialsConnected = tryConnectOnxCredentials(user)
            // A connect saves the user with the ONX id, and that copy is the one saved again below.
            val user = AppPreferences.user?.takeIf { onxCredentialsConnected && it.id == user.id } ?: user

            if (!onxCredentialsConnected) {
                showLoginSuccess()
            }

            val finalLoginMethod = if (onxCredentialsConnected) LoginProvider.ONX else loginMethod

            onLoginSucceeded(user, finalLoginMethod)
        }
    }

    private suspend fun showLoginSuccess() {
        withContext(Main) {
            activity?.run {
                MaterialDialog.Builder(this)
                    .title(R.string.generic_success)
                    .content(R.string.login_success)
                    .positiveText(R.string.generic_error_ack)
                    .onPositive { _, _ -> showIdleState() }
                    .show()
            }
        }
    }

    /**
     * Runs on a background thread, as the API call needs. The name is split at spaces: "A B C"
     * gives first name "A" and last name "B C"; a single word gives an empty last name.
     */
    private fun loginWithOnxCredentials(credentials: OauthResponse) {
        try {

            val client = AppServices.createApi()

            val nameParts = credentials.name.split(' ')
            val firstName = if (nameParts.isNotEmpty()) nameParts[0] else ""
            val lastName =
                if (nameParts.size > 1) nameParts.subList(1, nameParts.size).joinToString(
                    " "
                )
                else ""

            val user = client.loginOnx(
                credentials.email,
                firstName,
                lastName,
                credentials.token
            )
            // Success goes on to handleLoggedIn, which starts its own IO coroutine.
            handleLoggedIn(user, LoginProvider.ONX)
        } catch (e: Exception) {
            Logger.error(e, "Error logging in")

            // Failure handling shows dialogs and routes controllers, so it is posted to the UI
            // thread; without an activity the failure is only logged.
            activity?.runOnUiThread {
                handleOnxLoginFailure(e, credentials)
            }
        }
    }

    /**
     * Only the exact message "account already exists" opens the confirm screen; any other error
     * shows its ApiError details or the generic message. Email and Facebook choices cache the
     * credentials first, so the following successful login connects them in
     * tryConnectOnxCredentials; Cancel finishes with a null user.
     */
    private fun handleOnxLoginFailure(error: Exception, credentials: OauthResponse) {
        if (error.message == "account already exists") {
            val confirmController = ConfirmLoginController.newInstance(credentials.email)
            confirmController.setOptionListener { choice ->
                when (choice) {
                    LoginMethod.EMAIL -> {
                        setCredentials(credentials)
                        confirmController.openEmailRegistration()
                    }
                    LoginMethod.FACEBOOK -> {
                        setCredentials(credentials)
                        confirmController.startFacebookLogin()
                    }
                    LoginMethod.CANCEL -> {
                        confirmController.finishLogin(null, LoginProvider.ONX)
                    }
                    else -> {
                    }
                }
            }
            routeToChild(confirmController)
        } else {
            showLoginError((error as? ApiError)?.details)
        }
    }

    /**
     * Registers the request code LoginManager uses for its login before starting it, so the result
     * is routed back to this controller.
     */
    fun startFacebookLogin() {
        updateMode(LoginMode.Loading, true)
        registerForActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode())
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile", "email"))
    }

    /**
     * Acts only when the activity implements ActivityLauncher; otherwise nothing happens, not even
     * Loading mode. A null authenticator or an exception while launching returns the screen to
     * idle.
     */
    fun launchOnxLogin(email: String? = null) {
        activity?.run {
            (this as? ActivityLauncher)?.run {
                updateMode(LoginMode.Loading, true)
                // 79 is the request code of the onx login flow
                this@BaseLoginController.registerForActivityResult(79)
                this@BaseLoginController.launch(IO) {
                    try {
                        onxAuthenticator?.launchOnxLoginFlowForResult(this@run, 79, loginHint = email, errorHandler = this@BaseLoginController::handleOauthError)
                            ?: hideLoadingMain()
                    } catch(e: Exception) {
                        Logger.error(e, "Error launching onx login flow")
                        hideLoadingMain()
                    }
                }
            }
        }
    }

    /**
     * A termsAccepted flag on the user counts as agreement when nothing is stored locally.
     * Otherwise the user is saved and finishLogin called only after agreeing in
     * PrivacyPolicyController, so declining leaves this path without saving or notifying.
     */
    private fun onLoginSucceeded(user: UserProfile, loginMethod: LoginProvider) {

        val act = activity

        act?.runOnUiThread {

            if (AppPreferences.termsAgreedVersion.isNullOrEmpty()
                && user.termsAccepted
            ) {
                AppPreferences.termsAgreedVersion = "web"
            }

            if (AppPreferences.termsAgreedVersion.isNullOrEmpty()) {
                val appName = act.getString(R.string.app_name)
                routeToChild(PrivacyPolicyController(appName, agreeCallback = {
                    // User agreed to the privacy policy
                    Logger.debug("agreed")
                    AppPreferences.user = user
                    AppPreferences.termsAgreedVersion = "25.17.0"
                    finishLogin(user, loginMethod)
                }))
            } else {
                AppPreferences.user = user
                finishLogin(user, loginMethod)
            }
        }
    }

    fun handleOauthError(authException: AuthorizationException) {
        Logger.error(authException, "Error authenticating with onx oauth")
        launch(Main) {
            showLoginError()
        }
    }

    /**
     * Acts only on intents carrying an AuthorizationResponse or AuthorizationException; any other
     * intent, or an exception while reading one, returns to idle.
     */
    fun handleOauthResult(intent: Intent) {
        try {
            val resp = AuthorizationResponse.fromIntent(intent)
            val ex = AuthorizationException.fromIntent(intent)
            if (resp != null || ex != null) {
                launch(IO) {
                    onxAuthenticator?.run {
                        processOauthResponse(resp, ex) { response, exception ->
                            when {
                                response != null -> {
                                    // note: we're already on a background thread here
                                    loginWithOnxCredentials(response)
                                }
                                exception != null -> {
                                    // these two codes are not reported as errors
                                    if (exception.code != AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.code &&
                                        exception.code != AuthorizationException.AuthorizationRequestErrors.OTHER.code
                                    ) {
                                        handleOauthError(exception)
                                    }
                                    hideLoadingMain()
                                }
                            }
                        }
                    } ?: run {
                        hideLoadingMain()
                        Logger.warn("onxAuthenticator null when handling oauth response")
                    }
                }
            } else {
                showIdleState()
            }
        } catch(e: Exception) {
            Logger.error(e, "Error processing new intent / deep link: ${intent.data}")
            showIdleState()
        }
    }

    /**
     * Switches to Main so background coroutines can reset the screen.
     */
    suspend fun hideLoadingMain() = withContext(Main) {
        showIdleState()
    }

    fun showIdleState() {
        updateMode(LoginMode.Normal, true)
    }

    companion object {
        /**
         * Held in the companion, so credentials cached by the confirm flow outlive that controller
         * and are consumed by whichever controller handles the next login.
         */
        private var cachedOnxCredentials: OauthResponse? = null

        fun setCredentials(credentials: OauthResponse?) {
            cachedOnxCredentials = credentials
        }
    }
}
