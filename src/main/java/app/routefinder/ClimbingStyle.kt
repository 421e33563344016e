package app.routefinder

import com.raltaren.android.R

/**
 * Rock route styles the route finder filters on. The name is the route's stored type, and id is the
 * style's toggle button in the filter's rock type layout.
 */
enum class ClimbingStyle(val id: Int) {
    Sport(R.id.style_sport),
    TR(R.id.style_tr),
    Trad(R.id.style_trad)
}
