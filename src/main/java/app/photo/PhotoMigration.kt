/*
 * Runs a photo migration at startup for installs upgraded from before version 122, then hands
 * control back through the next callback. On the main scope it starts two IO jobs at once. One
 * resets photo download dates in Realm and returns area titles; the other moves files out of the
 * legacy cache. If any titles come back, a dialog lists them and next runs when the user confirms;
 * otherwise next runs after the file move. A failure is logged and also ends in next.
 */
package app.photo

import android.app.Activity
import app.common.PhotoCache
import logging.Logger
import com.raltaren.android.App
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Area
import java.util.ArrayList
import java.util.Calendar
import app.core.RealmProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import com.afollestad.materialdialogs.MaterialDialog
class PhotoMigration(val activity: Activity) {
    fun migratePhotoCacheToPerm(next: () -> Unit) {
        AppServices.mainScope.launch {
            try {
                val previousVersion = AppPreferences.getStoredVersionCode(App.sharedApp)
                // Only installs upgraded from a version before 122 still have photos in the old cache
                if (previousVersion != null && previousVersion < 122) {
                    val resetDatesFuture = AppServices.ioScope.async(Dispatchers.IO) { resetDownloadDates() }
                    val moveFilesFuture = AppServices.ioScope.async(Dispatchers.IO) { PhotoCache.migrateLegacyCache() }
                    // Only the date reset is awaited before the dialog; the file move keeps
                    // running and is awaited further down.
                    val areasMissingPhotos = resetDatesFuture.await()
                    if (areasMissingPhotos.isNotEmpty()) {
                        Logger.info("Number of areas previously downloaded: ${areasMissingPhotos.size}")
                        var message = activity.resources.getString(
                            R.string.photo_migration_dialog_message_prefix
                        )
                        // The prefix string is joined directly to the first title, then one title
                        // per line: prefix "P:" with titles A and B gives "P:A\nB".
                        message = areasMissingPhotos.joinToString(separator = "\n", prefix = message)
                        MaterialDialog.Builder(activity)
                            .title(R.string.photo_migration_dialog_title)
                            .content(message)
                            .positiveText(R.string.generic_error_ack)
                            .onPositive { dialog, which -> next() }
                            .show()
                    }
                    moveFilesFuture.await()
                    // When the dialog is shown, calling next is left to its button; otherwise it
                    // runs here, after the files are moved.
                    if (areasMissingPhotos.isEmpty()) {
                        next()
                    }
                } else {
                    next()
                }
            } catch (e: Exception) {
                Logger.error(e, "migratePhotoCacheToPerm")
                // The startup flow waits on next(), so it goes on after a failed migration too.
                next()
            }
        }
    }

    fun resetDownloadDates(): List<String> {
        Logger.info("Resetting download dates on areas with photos migrated from cache to perm")
        val areasMissingPhotos = ArrayList<String>()
        RealmProvider.openMainRealm(AppServices).use { realm ->
            try {
                realm.beginTransaction()
                val areas =
                    realm.where(Area::class.java).isNotNull("downloadPhotosDate").findAll()
                val cal = Calendar.getInstance()
                // Every such date is set to one year before now.
                cal.add(Calendar.YEAR, -1)
                val date = cal.time
                for (area in areas) {
                    // An area is listed only when it is top-level or its parent had no date, so a
                    // dated parent hides its dated children: a parent A and a child B, both dated,
                    // list only A. A parent's date is replaced by another non-null date during the
                    // loop, so the loop order does not change the result.
                    if (area.parentArea == null || area.parentArea?.downloadPhotosDate == null) {
                        areasMissingPhotos.add(area.title)
                    }
                    area.downloadPhotosDate = date
                }
                realm.commitTransaction()
            } finally {
                // If the query or an update throws, the open transaction is cancelled and the
                // exception reaches the catch in migratePhotoCacheToPerm.
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
            }
        }
        Logger.info("Finished resetting download dates")
        return areasMissingPhotos
    }
}
