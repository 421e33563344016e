/*
 * Callback fired with the option the user checked on the sort screen.
 */
package app.login

interface SortSelectionListener {
    fun onSortSelected(sortOption: SortOption)
}
