/*
 * Callback that a comment list uses to ask for the route's ticks.
 */
package app.adapters

interface ViewTicksListener {

    fun onViewTicks()
}
