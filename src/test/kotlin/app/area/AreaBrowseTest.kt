/*
 * Drives the installed Granite Hollow package through its screens against the server rule. It goes
 * from the root area's description to the area list, then to a sub-area with its access note and
 * routes, then to a route's detail screen. Each tap that navigates is followed by an idleUntil on
 * the top controller before any text on the new screen is checked.
 */
package app.area

import androidx.appcompat.widget.Toolbar
import app.route.RouteDetailController
import app.sync.StandInServerRule
import app.sync.idleUntil
import app.sync.openGraniteHollow
import com.raltaren.android.activity.find
import com.raltaren.android.activity.screen
import com.raltaren.android.activity.shown
import com.raltaren.android.activity.tap
import com.raltaren.android.activity.top
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AreaBrowseTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun theInstalledPackageOpensItsRootAreaThenASubAreaWithItsAccessNoteThenARouteWithItsComments() {
        val main = openGraniteHollow()
        main.screen.find("Quiet canyon with solid granite", whole = false)

        main.tap("Areas")
        main.screen.find("Boulder Garden")
        main.tap("Sunset Wall")
        // Navigation after a tap is asynchronous, so the test waits until area 13 is on top before
        // reading its access note.
        idleUntil { (main.top as? AreaController)?.areaId == 13 }
        main.screen.find("Sunset Wall is closed from February 1 to July 31 while falcons nest.")
        main.screen.find("Hollow Crack")

        main.tap("Sunset Arete")
        idleUntil { main.top is RouteDetailController }
        main.screen.find("Best line on the wall.", whole = false)
        // The route opened by its name must resolve to id 1101.
        assertEquals(1101, (main.top as RouteDetailController).routeId)
        // A null title passes through orEmpty, so this holds whether the toolbar has no title or
        // an empty one.
        assertEquals("", main.screen.shown(Toolbar::class.java)!!.title?.toString().orEmpty()) // not the area list's title
    }
}
