package app.routefinder

import android.content.Context
import android.widget.LinearLayout

/**
 * Screen contract: loading, error, content and empty states, plus a bottom bar.
 */
interface RouteFinderView {

    fun getContext(): Context?

    val bottomBar: LinearLayout?

    fun showLoading()

    fun hideLoading()

    fun showError()

    fun showContent()

    fun showEmpty()
}
