/*
 * Legal agreement screen that supplies privacy policy and terms link text from LegalLinks. It
 * reports the privacy policy analytics screen each time its view is created.
 */
package app.login

import analytics.reportScreen
import android.content.Context
import android.os.Bundle
import android.view.View
import app.common.LegalLinks
import app.core.AnalyticsScreen
import ui.legal.LegalAgreementController

class PrivacyPolicyController(
        appName: String,
        agreeCallback: () -> Unit,
        declineCallback: (() -> Unit)? = null
) : LegalAgreementController(appName, agreeCallback, declineCallback) {

    /**
     * Ignores the bundle. It uses an empty app name and a no-op agree callback, and leaves the
     * decline callback null.
     */
    constructor(bundle: Bundle) : this("", {})

    override fun getPrivacyPolicyLinkText(context: Context): String = LegalLinks.instance.getPrivacyPolicyLinkText(context)

    override fun getTermsOfUseLinkText(context: Context): String = LegalLinks.instance.getTermsOfUseLinkText(context)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        AnalyticsScreen.PrivacyPolicy.reportScreen(activity)
    }

}
