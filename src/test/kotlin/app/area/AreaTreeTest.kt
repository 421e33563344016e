/*
 * Checks that tapping the area title opens the area navigation modal, and that picking an area
 * there puts that area, id 15, on top.
 */
package app.area

import app.sync.StandInServerRule
import app.sync.idleUntil
import app.sync.openGraniteHollow
import com.raltaren.android.R
import com.raltaren.android.activity.tap
import com.raltaren.android.activity.top
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AreaTreeTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun theTitlesAreaTreePicksAnArea() {
        val main = openGraniteHollow()
        main.tap(R.id.area_title_textview)
        // The navigation opens as a modal, so the wait searches the modal router's backstack
        // rather than the top controller.
        idleUntil { main.appController!!.modalRouter.backstack.any { it.controller() is AreaNavModalController } }
        main.tap("Boulder Garden")
        idleUntil { (main.top as? AreaController)?.areaId == 15 }
    }
}
