/*
 * Shows the bookmark onboarding layout. Tapping the dismiss button or anywhere else on the root
 * view dismisses the enclosing BookmarkOnboardingModalController.
 */
package app.area

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bluelinelabs.conductor.Controller
import com.raltaren.android.R

class BookmarkOnboardingController : Controller() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_bookmarks_onboarding, container, false)
        view.findViewById<View>(R.id.dismiss_button).setOnClickListener { onDismissClicked() }
        view.setOnClickListener { onRootClicked() }

        return view
    }

    /**
     * Both handlers cast the parent unchecked, so hosting this controller under any other parent
     * throws a ClassCastException on tap.
     */
    private fun onDismissClicked() {
        (parentController as BookmarkOnboardingModalController).dismiss()
    }

    private fun onRootClicked() {
        (parentController as BookmarkOnboardingModalController).dismiss()
    }
}
