/*
 * Makes an installed Granite Hollow look outdated by backdating its package record, then opens the
 * package manager from Home. It waits for the update notice on the row, taps the update panel and
 * waits until InstallInfo stops reporting that an update is needed. Success is judged only by
 * InstallInfo.needsUpdate, not by how the row looks.
 */
package app.sync

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.RealmProvider
import app.packages.InstallInfo
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.activity.home
import com.raltaren.android.model.Package
import download.ManagePackagesController
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ManagePackagesUpdateTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun tappingTheUpdatePanelReinstallsAnOutdatedPackage() {
        val main = installGraniteHollow()
        // The installed copy is months old and predates the server's build.
        RealmProvider.openPackageRealm(AppServices).use { realm ->
            realm.beginTransaction()
            // Date(0) is the epoch, so both dates come before any build date the server can
            // report; the change sits inside the transaction begun above, as Realm requires for
            // writing a managed object.
            realm.where(Package::class.java).equalTo("id", 1).findFirst()!!.apply { installDate = Date(0); updatedDate = Date(0) }
            realm.commitTransaction()
        }

        main.home().onFindMore()
        idleUntil { main.findViewById<View>(R.id.packages_recyclerview) != null }
        val manage = main.appController!!.childRouters.flatMap { it.backstack }.map { it.controller() }
            .filterIsInstance<ManagePackagesController>().first()
        val list = manage.view!!.findViewById<RecyclerView>(R.id.packages_recyclerview)
        val row = {
            (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.title_text_view)?.text == "Granite Hollow" }
        }
        // The ?. chain yields null until the Granite Hollow row is attached and bound, so the wait
        // keeps polling until the row's update_text_view is both present and visible.
        idleUntil { row()?.findViewById<View>(R.id.update_text_view)?.visibility == View.VISIBLE }
        assertTrue(InstallInfo.needsUpdate(granite()))
        // The click goes to update_layout, the panel that holds the notice, not to the row itself.
        row()!!.findViewById<View>(R.id.update_layout).performClick()

        idleUntil { !InstallInfo.needsUpdate(granite()) }
        assertFalse(InstallInfo.needsUpdate(granite()))
    }
}
