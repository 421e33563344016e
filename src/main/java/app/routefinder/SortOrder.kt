/*
 * Links each sort choice to its radio button id and a localized label. fromId turns a checked
 * button id back into an order through a lookup built once from the entries.
 */
package app.routefinder

import android.content.Context
import com.raltaren.android.R

/**
 * buttonId is the id of the sort's radio button, not a string; the text comes from getLabel.
 */
enum class SortOrder(val buttonId: Int) {
    Stars(R.id.pop),
    Difficulty(R.id.diff),
    AToZ(R.id.az),
    ZToA(R.id.za);

    companion object {
        private val byId: Map<Int, SortOrder> = values()
                .map { it.buttonId to it }
                .toMap()

        val map: Map<Int, SortOrder>
            get() = byId

        /**
         * Throws IllegalArgumentException for any id that no entry uses.
         */
        fun fromId(id: Int): SortOrder = map[id] ?: throw IllegalArgumentException("Unknown id")
    }

    fun getLabel(context: Context): String {
        val resourceId = when(this) {
            Stars -> R.string.routefinder_sort_pop
            Difficulty -> R.string.routefinder_sort_diff
            AToZ -> R.string.routefinder_sort_az
            ZToA -> R.string.routefinder_sort_za
        }

        return context.getString(resourceId)
    }
}
