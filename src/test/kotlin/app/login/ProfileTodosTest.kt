/*
 * Runs the app under Robolectric against StandInServerRule to check the logged-in user's profile
 * to-do list. The test marks two routes in different areas as to-dos, opens the profile, and
 * checks that sorting and the area filter reorder and narrow the rows. A second, plain class
 * checks that a UserRoute with empty parent strings yields no parent and no area chain.
 */
package app.login

import app.route.RouteDetailController
import app.route.sunsetArete
import app.sync.StandInServerRule
import app.sync.idleUntil
import com.raltaren.android.R
import com.raltaren.android.activity.MainActivity
import com.raltaren.android.activity.backToHome
import com.raltaren.android.activity.tap
import com.raltaren.android.activity.texts
import com.raltaren.android.activity.top
import com.raltaren.android.model.UserRoute
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTodosTest {
    @get:Rule
    val server = StandInServerRule()

    /**
     * True only when both texts are on screen and first comes before second. Example: texts
     * ["Dragon Egg", "Sunset Arete"] gives 0 in 0 until 1, so true. A missing first gives -1,
     * which is never in the range. A missing second gives the empty range 0 until -1.
     */
    private fun MainActivity.before(first: String, second: String) = texts().let { it.indexOf(first) in 0 until it.indexOf(second) }

    @Test
    fun theProfilesToDosSortAndFilterByAreaAndOneOpens() {
        val main = sunsetArete("To-do") // a to-do on Sunset Arete, in Sunset Wall
        // Goes back from Sunset Arete's screen to its area, so a route of another area can be
        // tapped.
        main.onBackPressed()
        main.tap("Dragon Egg") // and one in Boulder Garden
        idleUntil { main.top is RouteDetailController }
        main.tap("To-do")
        // Both to-dos must reach the server before Home is left, so the profile lists two rows.
        idleUntil { server.items("todos").size == 2 }
        main.backToHome()
        main.tap(R.id.todo_tick_button) // the logged-in user's profile
        idleUntil { "Sort: Date" in main.texts() }

        main.tap("Sort: Date")
        main.tap("A to Z")
        // Waits on the order itself, because the list is re-sorted after the tap.
        idleUntil { main.before("Dragon Egg", "Sunset Arete") }
        main.tap("Sort: A to Z")
        main.tap("Z to A")
        idleUntil { main.before("Sunset Arete", "Dragon Egg") }

        main.tap("Area: All areas")
        main.tap("Expand")
        // The row's label carries the area's count of to-dos: one in Boulder Garden.
        main.tap("Boulder Garden: 1")
        idleUntil { "Sunset Arete" !in main.texts() }
        assertTrue("Dragon Egg" in main.texts())
        main.tap("Dragon Egg")
        idleUntil { (main.top as? RouteDetailController)?.routeId == 1105 }
        // The route opens in place rather than as a modal, so the modal router's backstack stays
        // empty.
        assertFalse(main.appController!!.modalRouter.backstackSize > 0)
    }
}

class UserRouteAreaTest {
    @Test
    fun aRouteWithNoAreasHasNoAreaChain() {
        // Both the names and the ids of the parents are empty strings.
        val route = UserRoute().apply { parents = ""; parentIds = "" }
        assertNull(route.parent)
        assertNull(route.toAreaChain())
    }
}
