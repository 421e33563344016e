/*
 * For stored version codes of 148 or below, deletes the search Realm file on the main scope and
 * recomputes area statistics for selected packages.
 */
package app.sync

import android.content.Context
import app.core.RealmProvider
import logging.Logger
import app.packages.PackageState
import com.raltaren.android.App
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.model.Package
import kotlinx.coroutines.launch
import java.io.File

class RemoveSearchMigration(private val context: Context) {

    fun migrate() {
        // A missing stored version counts as 0, so the migration also runs then.
        if ((AppPreferences.getStoredVersionCode(App.sharedApp) ?: 0) > 148) return
        AppServices.mainScope.launch {
            try {
                // File.delete returns false rather than throwing when the file is absent, so a
                // missing file does not stop the recompute.
                File(context.filesDir, RealmProvider.getSearchRealmFileName(AppServices)).delete()
                recomputeAreaStats()
            } catch (e: Exception) {
                Logger.error(e)
            }
        }
    }

    private fun recomputeAreaStats() {
        val realm = RealmProvider.openPackageRealm(AppServices)
        realm.use {
            val ids = realm.where(Package::class.java)
                .equalTo("rawState", PackageState.Selected.rawValue)
                .findAll().map { it.id }
            // Recomputes the area statistics of every package still marked Selected; use closes
            // the realm afterward.
            PackageSyncManager.computeAreaStats(ids)
        }
    }
}
