package com.raltaren.android.activity

import android.Manifest
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import app.container.HomeController
import com.raltaren.android.App
import com.raltaren.android.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun startFromSplash(): MainActivity {
        shadowOf(App.sharedApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.executor.shutdown()
        splash.executor.awaitTermination(30, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    private fun MainActivity.home(): HomeController =
        appController!!.childRouters.flatMap { it.backstack }.map { it.controller() }.filterIsInstance<HomeController>().first()

    @Test
    fun firstInstallCopiesThePackageCatalogAndReachesHome() {
        val main = startFromSplash()

        assertEquals(177, AppPreferences.getStoredVersionCode(App.sharedApp))
        val list = main.home().view as RecyclerView
        assertTrue(list.adapter!!.itemCount > 0)
    }
}
