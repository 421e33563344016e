package com.raltaren.android.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.container.HomeController
import com.raltaren.android.App
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Starts the app as a user does: SplashActivity (from the launcher or a link), then the MainActivity it opens. */
fun startFromSplash(link: String? = null): MainActivity {
    shadowOf(App.sharedApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val launch = Intent(App.sharedApp, SplashActivity::class.java).apply { link?.let { action = Intent.ACTION_VIEW; data = Uri.parse(it) } }
    val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
    // The install or upgrade runs on the splash's executor, then hands back to the main thread.
    val deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30)
    while (shadowOf(splash).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
    val next = shadowOf(splash).nextStartedActivity
    assertEquals(MainActivity::class.java.name, next.component!!.className)
    val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return main
}

fun MainActivity.home(): HomeController =
    appController!!.childRouters.flatMap { it.backstack }.map { it.controller() }.filterIsInstance<HomeController>().first()
