/*
 * Callback that receives the ids of the trails that were selected.
 */
package app.map

interface TrailSelectionListener {
    fun trailsSelected(trails: List<Int>)
}
