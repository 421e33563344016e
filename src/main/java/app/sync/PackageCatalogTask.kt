/*
 * Refreshes the stored package catalog from the service. call runs updateCatalog, reports full
 * progress, counts down the latch, records any error and tells the listener the task ended.
 * updateCatalog fetches the package list before it opens a write. It then upserts each fetched
 * package and uninstalls stored ones the service no longer returns, all in one transaction.
 */
package app.sync

import app.core.RealmProvider
import app.tasks.Task
import app.tasks.TaskListener
import app.tasks.TaskResult
import com.raltaren.android.AppServices
import com.raltaren.android.model.Package
import java.util.concurrent.CountDownLatch
import net.daldetra.aputils.api.ApiError

class PackageCatalogTask(doneSignal: CountDownLatch, listener: TaskListener): Task(doneSignal, listener) {
	init {
		weight = 100
	}

	override fun call(): TaskResult {
		listener.onTaskStarted(this)
		val result = TaskResult(this)

		try {
			updateCatalog()
		} catch (e: Exception) {
			// Exceptions never escape call; they travel only in the result and the task error.
			result.setError(e)
		}

		listener.onTaskProgress(1f, this)
		// The latch is released before the error is set and before the listener hears the end.
		doneSignal.countDown()

		setError(result.error)
		listener.onTaskEnded(this, result.error)

		return result
	}

	companion object {
		@Throws(ApiError::class)
		fun updateCatalog() {
			RealmProvider.openPackageRealm(AppServices).use { realm ->
				val newPackages = AppServices.createApi().getPackages()

				realm.beginTransaction()
				val oldPackages = realm.where(Package::class.java).findAll()
				// Ids still left in this map after the loop are those the service did not return.
				val oldPackagesMap = oldPackages.associateBy { it.id }.toMutableMap()
				for (newPackage in newPackages) {
					val oldPackage = realm.where(Package::class.java).equalTo("id", newPackage.id).findFirst()
					if (oldPackage != null) {
						// The fetched copy keeps the stored state, install date, installed version and
						// upgrade flag.
						newPackage.rawState = oldPackage.rawState
						newPackage.installDate = oldPackage.installDate
						newPackage.installedVersion = oldPackage.installedVersion
						newPackage.upgradePending = oldPackage.upgradePending
					}

					// Inserts the package or overwrites the stored one with the same primary key.
					realm.copyToRealmOrUpdate(newPackage)
					oldPackagesMap.remove(newPackage.id)
				}

				// packages that were in the realm but not returned by the service are uninstalled
				for (oldPackage in oldPackagesMap.values) {
					oldPackage.uninstall()
				}
				realm.commitTransaction()

			}
		}
	}

}
