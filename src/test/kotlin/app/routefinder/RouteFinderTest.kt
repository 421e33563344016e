/*
 * Opens the Route Finder for Granite Hollow and applies the Type filter. It checks the count drops
 * from six routes to three and that the filter's chip restores all six. The test then opens Dragon
 * Egg, route 1105.
 */
package app.routefinder

import app.route.RouteDetailController
import app.sync.StandInServerRule
import app.sync.idleUntil
import app.sync.openGraniteHollow
import com.raltaren.android.R
import com.raltaren.android.activity.find
import com.raltaren.android.activity.screen
import com.raltaren.android.activity.tap
import com.raltaren.android.activity.texts
import com.raltaren.android.activity.top
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteFinderTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun aTypeFilterKeepsItsRoutesItsChipBringsTheRestBackAndARouteOpens() {
        val main = openGraniteHollow()
        main.tap("Route Finder")
        // Without a filter, all six routes of the package are listed.
        idleUntil { "6 of 6 routes" in main.texts() }

        main.tap(R.id.filter_button)
        main.tap("Type") // rock routes of 5.7 and up
        main.tap("Apply")
        idleUntil { "3 of 6 routes" in main.texts() }
        listOf("Sunset Arete", "Hollow Crack", "Granite Pillar").forEach { main.screen.find(it) }
        // Practice Slab is rock but below 5.7, so the filter drops it.
        assertFalse("Practice Slab" in main.texts()) // 5.6

        // Tapping the chip removes the filter.
        main.tap("Rock 5.7 to 5.15d") // the filter's chip
        idleUntil { "6 of 6 routes" in main.texts() }
        main.tap("Dragon Egg")
        idleUntil { (main.top as? RouteDetailController)?.routeId == 1105 }
    }
}
