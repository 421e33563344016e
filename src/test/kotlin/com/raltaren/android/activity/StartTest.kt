/*
 * Drives app start-up from SplashActivity and checks that both a fresh install and an upgrade from
 * an older stored version code end on a populated Home list. It then uses Home's bottom buttons to
 * check navigation. A pushed screen lands on the content backstack and back pops it. A modal stays
 * apart from that backstack, and closing it restores the previous modal top.
 */
package com.raltaren.android.activity

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.settings.AboutModalController
import com.raltaren.android.R
import download.ManagePackagesController
import app.container.HomeController
import com.raltaren.android.App
import com.raltaren.android.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun firstInstallCopiesThePackageCatalogAndReachesHome() {
        val main = startFromSplash()

        // The splash stores the running build's version code, so a fresh install ends with that
        // exact value.
        assertEquals(177, AppPreferences.getStoredVersionCode(App.sharedApp))
        val list = main.home().view as RecyclerView
        assertTrue(list.adapter!!.itemCount > 0)
    }

    @Test
    fun anOlderBuildRunsTheUpgradeAndReachesHome() {
        // Storing a lower code before start-up makes the splash take its upgrade path instead of
        // the first-install one.
        AppPreferences.setStoredVersionCode(App.sharedApp, 100)

        val main = startFromSplash()

        assertEquals(177, AppPreferences.getStoredVersionCode(App.sharedApp))
        assertTrue((main.home().view as RecyclerView).adapter!!.itemCount > 0)
    }

    /**
     * Scrolls Home's list to its last item first, because findViewById only finds views the
     * RecyclerView has attached; each idle lets the layout, and then the click's effects, run.
     */
    private fun MainActivity.click(id: Int) {
        val list = home().view as RecyclerView
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idle()
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The first child router's backstack is the content stack; modals are read from
     * modalTopController instead.
     */
    private fun MainActivity.content(): List<Any> =
        appController!!.childRouters.first().backstack.map { it.controller() }

    @Test
    fun aPushedScreenShowsItsTitleAndBackReturnsHome() {
        val main = startFromSplash()

        main.click(R.id.find_more_button)
        assertTrue(main.content().last() is ManagePackagesController)
        assertEquals("Manage Areas", main.findViewById<Toolbar>(R.id.toolbar).title)

        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.content().last() is HomeController)
    }

    @Test
    fun aModalOpensOverTheContentAndItsCloseButtonPopsIt() {
        val main = startFromSplash()

        // Captured so the check after closing can confirm that whatever modal was on top before,
        // even null, is on top again.
        val before = main.appController!!.modalTopController
        main.click(R.id.about_button)
        val modal = main.appController!!.modalTopController as AboutModalController
        // Opening the modal leaves Home as the last content screen.
        assertTrue(main.content().last() is HomeController)

        (modal.view as ViewGroup).findViewById<ImageButton>(R.id.right_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(before, main.appController!!.modalTopController)
    }
}
