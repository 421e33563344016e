/*
 * Builds the shared email-and-password sign-in screen; subclasses supply submitLogin.
 * createLoginView inflates the layout and stores the three views in the lateinit fields. It sends
 * the button tap and the keyboard action from either field to submitLogin. Subclasses fill the
 * subscription field, and it is disposed when the view detaches. A help button opens the
 * password-reset page.
 */
package app.login

import io.reactivex.disposables.Disposable
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import app.common.KeyboardUtils
import app.common.disposeIfNotDisposed
import app.controller.ControllerParams
import com.raltaren.android.R
import units.ActivityType

abstract class AbstractLoginController : BaseLoginController {

    lateinit var emailEditText: EditText
    lateinit var passEditText: EditText
    lateinit var loginButton: Button
    var subscription: Disposable? = null

    constructor() : super()
    constructor(args: Bundle) : super(args)

    /**
     * Runs on a button tap and on an editor action in either field. For editor actions, the
     * returned value tells Android whether the action was consumed.
     */
    abstract fun submitLogin(): Boolean

    override fun createViewModel(): ControllerParams {
        return ControllerParams(title = "Account Required", showBar = true, showHome = false)
    }

    override fun onViewDetached(view: View) {
        super.onViewDetached(view)
        // Disposing stops further callbacks into this controller once its view is gone; a null
        // subscription is skipped.
        subscription?.disposeIfNotDisposed()
    }

    override fun createLoginView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_login_email, container, false)

        // The lateinit fields are set here, and reading them before this runs throws.
        loginButton = view.findViewById(R.id.sign_in_button)
        passEditText = view.findViewById(R.id.password_edit_text)
        emailEditText = view.findViewById(R.id.email_edit_text)

        loginButton.setOnClickListener { submitLogin() }

        passEditText.setOnEditorActionListener { _, _, _ -> submitLogin() }
        emailEditText.setOnEditorActionListener { _, _, _ -> submitLogin() }

        // Hide the keyboard when either field loses focus
        passEditText.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                activity?.let {
                    KeyboardUtils.hideKeyboard(
                        it,
                        v
                    )
                }
            }
        }

        emailEditText.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                activity?.let {
                    KeyboardUtils.hideKeyboard(
                        it,
                        v
                    )
                }
            }
        }

        val passwordHelpButton = view.findViewById<View>(R.id.password_help_button)
        passwordHelpButton.setOnClickListener {
            // The reset path is appended to the Climb base URL. ACTION_VIEW leaves it to the
            // system to choose which app opens the link.
            val addUrl = "/auth/login?showResetPassword=true"
            val forgotPassUrl =
                Uri.parse(ActivityType.Climb.getBaseUrl() + (addUrl))
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = forgotPassUrl
            activity?.startActivity(intent)
        }

        return view
    }
}
