/*
 * Sort choices, each tied to a radio button id and a label string. They can be looked up back from
 * a checked button id.
 */
package app.login

import com.raltaren.android.R

enum class SortOption(val resId: Int) {
    AtoZ(R.id.profile_az),
    ZtoA(R.id.profile_za),
    Area(R.id.profile_area),
    Date(R.id.profile_date),
    Custom(R.id.profile_custom);
    
    val labelRes: Int
        get() = when(this) {
            AtoZ -> R.string.profile_sort_az
            ZtoA -> R.string.profile_sort_za
            Area -> R.string.profile_sort_area
            Date -> R.string.profile_sort_date
            Custom -> R.string.profile_sort_custom
        }
    
    companion object LOOKUP {
        fun fromResId(resId: Int): SortOption? {
            // Returns null for an id that matches none of the five buttons.
            return values().find { it.resId == resId }
        }
    }
}
