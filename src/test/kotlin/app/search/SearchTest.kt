/*
 * Types a word into search that only a server-side synonym maps to "arete", then opens Sunset
 * Arete from the results. It checks the results' views go away with the search screen, and that
 * going back shows the results again.
 */
package app.search

import app.route.RouteDetailController
import app.sync.StandInServerRule
import app.sync.idleUntil
import app.sync.installGraniteHollow
import com.raltaren.android.R
import com.raltaren.android.activity.tap
import com.raltaren.android.activity.texts
import com.raltaren.android.activity.top
import com.raltaren.android.activity.type
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun aServerSynonymFindsTheRouteAndOpensIt() {
        val main = installGraniteHollow()
        main.tap("OK") // What's new
        main.tap("Search")
        main.type(R.id.search_edit_text, "spigolo") // the server's synonym of "arete"
        idleUntil { "Sunset Arete" in main.texts() }
        // The results controller is kept before the route opens, so its views can be checked after
        // the search screen is covered.
        val results = (main.top as SearchController).currentResultsController!!
        main.tap("Sunset Arete")
        idleUntil { (main.top as? RouteDetailController)?.routeId == 1101 }
        // Opening the route drops the search screen's views, and the results' RecyclerView goes
        // with them.
        assertNull(results.getRecyclerView()) // the results' views went with the search screen's

        // Back returns to search, where the results are built again.
        main.onBackPressed()
        idleUntil { "Sunset Arete" in main.texts() }
    }
}
