/*
 * Covers the route screen's actions in Robolectric against StandInServerRule: to-do, tick, and
 * rating. Each action goes through the sunsetArete helper. The helper opens Sunset Arete from
 * Granite Hollow, taps the action, and completes the login it triggers, so each test starts logged
 * in with that action's screen or effect under way.
 */
package app.route

import android.view.MotionEvent
import android.widget.DatePicker
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import app.login.logInAndConfirm
import app.sync.StandInServerRule
import app.sync.idleUntil
import app.sync.openGraniteHollow
import com.raltaren.android.R
import com.raltaren.android.activity.MainActivity
import com.raltaren.android.activity.dialog
import com.raltaren.android.activity.find
import com.raltaren.android.activity.screen
import com.raltaren.android.activity.shown
import com.raltaren.android.activity.tap
import com.raltaren.android.activity.top
import com.raltaren.android.activity.type
import net.daldetra.aputils.widget.starview.StarView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

/** Sunset Arete's screen, opened from its area in [main]; [action] is tapped and the login it asks for done. */
fun sunsetArete(action: String, main: MainActivity = openGraniteHollow()): MainActivity = main.also {
    // main defaults to a freshly opened Granite Hollow. A caller can pass its own, prepared first,
    // as the add-location test does with its GPS fix.
    main.tap("Sunset Arete")
    idleUntil { main.top is RouteDetailController }
    main.tap(action)
    // The action asks for a login, and this finishes it. Each caller therefore depends on the
    // action having been tapped first.
    main.logInAndConfirm()
}

// One class per test: the app keeps its realms and scopes for the JVM's lifetime.
@RunWith(RobolectricTestRunner::class)
class ToDoTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun theToDoGoesOnAndOffOnTheServer() {
        val main = sunsetArete("To-do") // after the login the to-do is set
        // Exactly one to-do, for route 1101, must be on the server.
        idleUntil { server.items("todos").map { it.getInt("routeId") } == listOf(1101) }

        // A second tap on the same button removes the to-do.
        main.tap("To-do")
        idleUntil { server.items("todos").isEmpty() }
    }

}

@RunWith(RobolectricTestRunner::class)
class TickTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun aTickIsAddedEditedWithANewDateAndDeleted() {
        val main = sunsetArete("Tick")
        idleUntil { main.screen.shown(TextView::class.java) { it.id == R.id.pitches_text_view } != null }
        val picker = main.screen.findViewById<RecyclerView>(R.id.pitches_recycler_view)
        // Picks the child whose centre is nearest the picker's centre. left + right − width is
        // twice the gap between the two centres; a child at 120–180 in a 300 px picker gives 0.
        val middle = picker.children.minBy { abs(it.left + it.right - picker.width) }
        assertEquals("1", middle.findViewById<TextView>(R.id.pitch_text_view).text) // the route's one pitch
        main.tap("Lead")
        main.tap("Redpoint")
        main.type(R.id.notes_edit_text, "Clean send")
        main.tap("Save")
        idleUntil { server.items("ticks").size == 1 }
        val tick = server.items("ticks").single()
        // The pitch count comes from the picker's middle value.
        assertEquals(listOf("Lead", "Redpoint", "Clean send", 1), listOf(tick["style"], tick["leadStyle"], tick["comment"], tick["pitches"]))

        // The tick's note on the route screen opens the tick for editing.
        main.tap("Clean send") // the tick on the route screen opens for editing
        main.tap("Select date")
        // DatePicker counts months from zero, so 0 is January, matching the -01- that the server
        // must get back.
        dialog()!!.screen.shown(DatePicker::class.java)!!.updateDate(2026, 0, 2)
        dialog()!!.screen.tap("OK")
        main.tap("Save")
        // The edited tick replaces the old one; singleOrNull stays null while there are two or
        // none.
        idleUntil { server.items("ticks").singleOrNull()?.getString("dateString") == "2026-01-02" }

        main.tap("Clean send")
        main.tap("Delete")
        // Deleting asks for confirmation first.
        dialog()!!.screen.find("Delete this tick?")
        dialog()!!.screen.tap("Delete")
        idleUntil { server.items("ticks").isEmpty() }
    }

}

@RunWith(RobolectricTestRunner::class)
class RouteRatingTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun aRatingIsSavedAndShownOnTheRoute() {
        val main = sunsetArete("Rate")
        // Finds the stars again on each call, since the rating screen's stars and the route
        // screen's stars are different views.
        val stars = { main.screen.shown(StarView::class.java) { it.id == R.id.rating_stars_view }!! }
        idleUntil { main.screen.shown(StarView::class.java) { it.id == R.id.rating_stars_view } != null }
        stars().getChildAt(3).performClick() // three stars, the first place being the bomb
        main.tap("Save")
        // The score is read from the rating object nested in the server's item.
        idleUntil { server.items("routeRatings").singleOrNull()?.getJSONObject("rating")?.getInt("score") == 4 }

        // The rating screen must be closed: the modal backstack is empty and the route screen is
        // on top.
        idleUntil { main.top is RouteDetailController && main.appController!!.modalRouter.backstackSize == 0 }
        main.screen.find("Rate")
        assertEquals(4f, stars().rating)
        // The route screen's stars only show the rating: a finger lifted past them changes nothing.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            stars().onTouchEvent(MotionEvent.obtain(0, 0, action, 10_000f, 0f, 0))
        }
        assertEquals(4f, stars().rating)
    }
}
