/*
 * Starts the test server on a free port and points ApiClient at it. It builds SplashActivity,
 * polls until the splash starts its next activity, and builds MainActivity from that intent. After
 * letting the main looper settle, it prints every visible text and tries to draw the root view
 * into a PNG. A drawing failure only prints a note and does not fail the test, and the server is
 * stopped in every case.
 */
package start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.api.ApiClient
import com.raltaren.android.activity.MainActivity
import com.raltaren.android.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.StandInServer
import java.io.File
import java.io.FileOutputStream

/**
 * The README's start command: runs the app from SplashActivity under Robolectric against the server
 * stand-in, prints the texts on screen and saves target/screenshots/start.png where Robolectric's
 * native graphics can draw. Left out of `mvn test`; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Walks the views depth-first, so texts come out in layout order; a view that is not VISIBLE
     * is skipped together with its whole subtree.
     */
    private fun texts(view: View, out: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }

    @Test
    fun start() {
        // Port 0 lets the system pick a free port; server.url then carries the port that was
        // chosen.
        val server = StandInServer(port = 0)
        server.start()
        // Set before the splash is built so that the app's API calls reach this server.
        System.setProperty(ApiClient.API_URL_PROPERTY, server.url)
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            // Polls with no time limit until the splash has started an activity.
            while (shadowOf(splash).peekNextStartedActivity() == null) {
                Thread.sleep(50)
                idle()
            }
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
            // About one second of 50 ms sleeps, idling the looper after each, gives Home time to
            // load before the screen is read.
            repeat(20) { Thread.sleep(50); idle() }

            val root = main.window.decorView.rootView
            val lines = mutableListOf<String>()
            texts(root, lines)
            println("On screen:")
            lines.forEach { println("  $it") }

            try {
                // A zero-sized root makes createBitmap throw, and that ends in the catch below
                // just as a drawing failure does.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val file = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
                // PNG is lossless, so the quality argument of 100 does not change the output.
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${file.absolutePath}")
            } catch (e: Throwable) {
                println("No screenshot: $e")
            }
        } finally {
            server.stop()
        }
    }
}
