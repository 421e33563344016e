/*
 * Shows a confirm-account screen offering Facebook, email or cancel, and reports the choice
 * through one optional callback. newInstance stores the email in the args bundle under KEY_EMAIL,
 * and createLoginView reads it back to build the message. Taps do nothing until setOptionListener
 * has supplied a listener.
 */
package app.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.auth.TrackedScreen
import app.controller.ControllerParams
import app.core.AnalyticsScreen
import com.raltaren.android.R

class ConfirmLoginController(args: Bundle) : BaseLoginController(args) {

    companion object Factory {
        fun newInstance(email: String): ConfirmLoginController {
            val bundle = Bundle()
            bundle.putString("KEY_EMAIL", email)
            return ConfirmLoginController(bundle)
        }
    }

    /**
     * Null until setOptionListener is called; passing null clears it again.
     */
    private var optionListener: ((LoginMethod) -> Unit)? = null

    override fun createViewModel(): ControllerParams {
        // The title comes from resources, so it is null while resources are unavailable.
        return ControllerParams(
            resources?.getString(R.string.login_confirm_account_title),
            true,
            false
        )
    }

    fun setOptionListener(listener: ((LoginMethod) -> Unit)?) {
        optionListener = listener
    }

    override fun createLoginView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_login_confirm, container, false)

        val email: String? = args.getString("KEY_EMAIL")
        // With no email in the args, the blurb keeps the text from its layout.
        if (email != null) {
            resources?.let {
                it.getString(R.string.login_confirm_account_message, email)?.let { message ->
                    view.findViewById<TextView>(R.id.blurb_text).text = message
                }
            }
        }
        // The listener is read at click time, so one set after inflation still receives taps.
        view.findViewById<View>(R.id.fb_login_button).setOnClickListener {
            optionListener?.invoke(LoginMethod.FACEBOOK)
        }
        view.findViewById<View>(R.id.email_button).setOnClickListener {
            optionListener?.invoke(LoginMethod.EMAIL)
        }
        view.findViewById<View>(R.id.cancel_button).setOnClickListener {
            optionListener?.invoke(LoginMethod.CANCEL)
        }
        return view
    }
    override fun getTrackedScreen(): TrackedScreen {
        return AnalyticsScreen.ConfirmLogin
    }
}
