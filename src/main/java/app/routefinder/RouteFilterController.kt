/*
 * Wraps a RouteFinderFilterController in an ImmersiveController. create packs the options, or an
 * empty Bundle, together with the group and sort flags into one Bundle, and getRootController
 * passes those same args to the child along with the stored listener.
 */
package app.routefinder

import android.os.Bundle
import app.controller.ImmersiveController
import com.bluelinelabs.conductor.Controller

class RouteFilterController(args: Bundle): ImmersiveController(args) {
    private var filterListener: RouteFinderHost? = null


    companion object {
        fun create(
                options: RouteFinderOptions?,
                showGroup: Boolean = true,
                showSort: Boolean = true): RouteFilterController {
            val bundle = options?.toBundle() ?: Bundle()
            bundle.putBoolean(RouteFinderFilterController.KEY_SHOW_GROUP, showGroup)
            bundle.putBoolean(RouteFinderFilterController.KEY_SHOW_SORT, showSort)
            return RouteFilterController(bundle)
        }
    }


    override fun getRootController(): Controller {
        val routeFilter = RouteFinderFilterController(args)
        routeFilter.presenter = filterListener
        return routeFilter
    }

    /**
     * getRootController reads this field when it builds the child, so set the listener before that
     * call for it to become the child's presenter.
     */
    fun setFilterListener(listener: RouteFinderHost?) {
        this.filterListener = listener
    }

}
