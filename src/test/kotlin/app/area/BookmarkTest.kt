/*
 * Bookmarks an area from its screen, reopens it from home's bookmark row, then removes the
 * bookmark, checking the user realm's AreaBookmark rows and home's texts after each change. It
 * starts from a fresh install and dismisses the bookmark onboarding modal before using the
 * bookmark button.
 */
package app.area

import app.core.RealmProvider
import app.sync.StandInServerRule
import app.sync.idleUntil
import app.sync.installGraniteHollow
import app.sync.tapPackage
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.activity.backToHome
import com.raltaren.android.activity.home
import com.raltaren.android.activity.screen
import com.raltaren.android.activity.tap
import com.raltaren.android.activity.texts
import com.raltaren.android.activity.top
import com.raltaren.android.model.AreaBookmark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookmarkTest {
    @get:Rule
    val server = StandInServerRule()

    /**
     * Opens the user realm on each call and closes it with use, so every idleUntil poll reads the
     * bookmarked area ids anew.
     */
    private fun bookmarks() = RealmProvider.openUserRealm(AppServices).use { realm ->
        realm.where(AreaBookmark::class.java).findAll().map { it.areaId }
    }

    @Test
    fun anAreaIsBookmarkedOntoHomeAndUnbookmarkedFromThere() {
        val main = installGraniteHollow()
        main.tap("OK") // What's new
        tapPackage(main, "Granite Hollow")
        idleUntil { main.top is AreaController }
        main.tap("Areas")
        main.tap("Sunset Wall") // a second area screen while the bookmark onboarding shows
        idleUntil { (main.top as? AreaController)?.areaId == 13 }
        // Exactly one onboarding modal may be on the backstack after the second area screen opens,
        // not one per screen.
        assertEquals(1, main.appController!!.modalRouter.backstack.count { it.controller() is BookmarkOnboardingModalController })
        main.tap("Got it")

        main.tap(R.id.bookmark_area_button)
        idleUntil { bookmarks() == listOf(13) }
        main.backToHome()
        main.tap("Sunset Wall") // Home's bookmark row
        idleUntil { (main.top as? AreaController)?.areaId == 13 }

        main.tap(R.id.bookmark_area_button)
        idleUntil { bookmarks().isEmpty() }
        main.backToHome()
        // Home's list updates asynchronously, so the test waits for the row to go before checking
        // the whole screen.
        idleUntil { "Sunset Wall" !in main.home().view!!.texts() }
        assertFalse("Sunset Wall" in main.screen.texts())
    }
}
