/*
 * Installs Granite Hollow, opens the package manager from Home, switches it to edit mode and taps
 * the package's row. It then waits until the package reads as Available again and the main realm
 * holds no Route rows, so the removal has to clear both the install state and the package's
 * routes.
 */
package app.sync

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.RealmProvider
import app.packages.InstallInfo
import app.packages.PackageState
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.activity.home
import com.raltaren.android.model.Route
import download.ManagePackagesController
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManagePackagesRemoveTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun editModeTapRemovesAnInstalledPackageAndItsData() {
        val main = installGraniteHollow()

        main.home().onFindMore()
        idleUntil { main.findViewById<View>(R.id.packages_recyclerview) != null }
        // Searches the backstacks of every child router, not just the top one; first() throws if
        // no ManagePackagesController was pushed.
        val manage = main.appController!!.childRouters.flatMap { it.backstack }.map { it.controller() }
            .filterIsInstance<ManagePackagesController>().first()
        // Edit mode has to be on before the row is tapped, since the test expects that tap to
        // remove the package.
        manage.view!!.findViewById<View>(R.id.edit_button).performClick()
        val list = manage.view!!.findViewById<RecyclerView>(R.id.packages_recyclerview)
        // A lambda, so each call rescans the children the RecyclerView has attached at that
        // moment; a row that is bound or rebound later is found on the next poll.
        val row = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.title_text_view)?.text == "Granite Hollow" } }
        idleUntil { row() != null }
        row()!!.performClick()

        idleUntil { InstallInfo.packageStateOf(granite()) == PackageState.Available }
        assertEquals(PackageState.Available, InstallInfo.packageStateOf(granite()))
        // Each poll opens a fresh main realm and closes it through use, so it counts the routes as
        // they stand after the removal's writes.
        idleUntil { RealmProvider.openMainRealm(AppServices).use { it.where(Route::class.java).count() == 0L } }
        RealmProvider.openMainRealm(AppServices).use { assertEquals(0L, it.where(Route::class.java).count()) }
    }
}
