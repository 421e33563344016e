/*
 * Supplies the privacy policy and terms of use link texts, preferring remote config values and
 * falling back to bundled strings when those are null.
 */
package app.common

import android.content.Context
import com.raltaren.android.R
import analytics.RemoteConfigManager

class LegalLinks {

    companion object {
        /**
         * Created on first access.
         */
        val instance: LegalLinks by lazy { LegalLinks() }
    }

    fun getPrivacyPolicyLinkText(context: Context): String {

        return RemoteConfigManager.getInstance().getPrivacyPolicyText() ?: context.getString(R.string.terms_agree_privacy_policy_link_text)
    }
    fun getTermsOfUseLinkText(context: Context): String {

        return RemoteConfigManager.getInstance().getTermsOfUseText() ?: context.getString(R.string.terms_agree_terms_of_use_link_text)
    }
}
