/*
 * Passes spinner selections to the adapter by index, so types must match the spinner's item order.
 */
package app.routefinder

import android.view.View
import android.widget.AdapterView

internal class TypeSelectionListener(
    private val types: Array<RouteType>,
    private val adapter: RouteFinderAdapter) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val type = types[position]
        // Picking a new type resets both grades to 0, so the type's own defaults apply; picking
        // the same type again keeps the current grades.
        if (this.adapter.routeType != type) {
            this.adapter.setMinGrade(0)
            this.adapter.setMaxGrade(0)
        }
        this.adapter.setRouteType(type)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
