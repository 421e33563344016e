/*
 * Opens a route's photos in the ViewPager and checks two paths. First, swiping moves the "n of 2"
 * counter. Second, a logged-in user's photo rating is sent to StandInServerRule and then cleared.
 * The openRoutePhotos helper taps the first photo on the route screen and hands back the pager
 * once it holds both photos.
 */
package app.photo

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.route.RouteDetailController
import app.route.sunsetArete
import app.sync.StandInServerRule
import app.sync.idleUntil
import app.sync.openGraniteHollow
import com.raltaren.android.R
import com.raltaren.android.activity.MainActivity
import com.raltaren.android.activity.find
import com.raltaren.android.activity.screen
import com.raltaren.android.activity.shown
import com.raltaren.android.activity.tap
import com.raltaren.android.activity.top
import net.daldetra.aputils.widget.starview.StarView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** On a route screen: taps the first of its photos, which opens them in the pager. */
fun MainActivity.openRoutePhotos(): ViewPager {
    // The route screen must show its two photos before the first one is tapped.
    screen.find("2 photos")
    screen.shown(RecyclerView::class.java) { it.id == R.id.photos_recycler_view }!!.getChildAt(0).performClick()
    // The pager counts as open once its adapter holds both photos.
    idleUntil { screen.shown(ViewPager::class.java) { it.id == R.id.pager }?.adapter?.count == 2 }
    // The pager is looked up again after the wait, because it was not there before the tap.
    return screen.shown(ViewPager::class.java) { it.id == R.id.pager }!!
}

@RunWith(RobolectricTestRunner::class)
class PhotoPagerTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun aRoutesPhotosSwipeInThePager() {
        val main = openGraniteHollow()
        main.tap("Sunset Arete")
        idleUntil { main.top is RouteDetailController }
        val pager = main.openRoutePhotos()
        // Reads the counter each time it is called, so every wait sees the current text.
        val counter = { main.screen.shown(TextView::class.java) { it.id == R.id.pageCounter }!!.text.toString() }
        idleUntil { counter() == "1 of 2" }
        // Setting the page in code stands for the user's swipe.
        pager.currentItem = 1 // a swipe
        idleUntil { counter() == "2 of 2" }
    }
}

// One class per test: the app keeps its realms and scopes for the JVM's lifetime.
@RunWith(RobolectricTestRunner::class)
class PhotoRatingTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun aPhotoRatingIsSyncedAndClearedByALoggedInUser() {
        // Opening the route for its to-do also logs the user in, which rating needs.
        val main = sunsetArete("To-do") // logs in
        main.openRoutePhotos()
        main.tap("Show info")
        idleUntil { main.screen.shown(StarView::class.java) { it.id == R.id.userRatingBar } != null }
        // The star view's child at index 3 gives the score 4 that the server must receive.
        main.screen.shown(StarView::class.java) { it.id == R.id.userRatingBar }!!.getChildAt(3).performClick()
        idleUntil { server.items("photoRatings").map { it.getInt("score") } == listOf(4) }

        // The info has to be shown again before its clear button can be reached.
        main.tap("Show info") // the rating folded the info away
        main.tap(R.id.clearRating)
        // Clearing is sent as a score of 0 on the same single rating.
        idleUntil { server.items("photoRatings").map { it.getInt("score") } == listOf(0) } // no rating
    }
}
