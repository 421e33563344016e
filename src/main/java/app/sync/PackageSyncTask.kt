package app.sync

import app.core.RealmProvider
import app.install.availableVersion
import app.install.installedVersion
import app.tasks.Task2
import app.tasks.TaskListener
import app.tasks.TaskResult
import com.raltaren.android.AppServices
import com.raltaren.android.model.Package
import java.util.concurrent.CountDownLatch
import net.daldetra.aputils.api.ApiError

class PackageSyncTask(doneSignal: CountDownLatch, listener: TaskListener): Task2(doneSignal, listener) {
	init {
		weight = 100
	}

	/**
	 * Exceptions are caught, so progress, the latch countdown and onTaskEnded always run, and any
	 * failure is reported through the result.
	 */
	override fun call(): TaskResult {
		listener.onTaskStarted(this)
		val result = TaskResult(this)

		try {
			syncPackages()
		} catch (e: Exception) {
			result.setError(e)
		}

		listener.onTaskProgress(1f, this)
		doneSignal.countDown()

		error = result.error
		listener.onTaskEnded(this, result.error)

		return result
	}

	companion object {
		@Throws(ApiError::class)
		fun syncPackages() {
			RealmProvider.openPackageRealm(AppServices).use { realm ->
				val newPackages = AppServices.api.fetchPackages()

				realm.beginTransaction()
				val oldPackages = realm.where(Package::class.java).findAll()
				// Each id seen in the fetched list is removed, leaving only stored packages the
				// service no longer returns.
				val oldPackagesMap = oldPackages.associateBy { it.getId() }.toMutableMap()
				for (newPackage in newPackages) {
					val oldPackage = realm.where(Package::class.java).n("id", newPackage.getId()).u()
					if (oldPackage != null) {
						// The fetched copy keeps the stored description and upgrade flag, and its
						// installedVersion becomes the stored availableVersion.
						newPackage.descriptionValue = oldPackage.getDescription()
						newPackage.installedVersion = oldPackage.availableVersion
						newPackage.setUpgradePending(oldPackage.getUpgradePending())
					}

					realm.x0(newPackage)
					oldPackagesMap.remove(newPackage.getId())
				}

				// packages that were in the realm but not returned by the service are uninstalled
				for (oldPackage in oldPackagesMap.values) {
					oldPackage.uninstall()
				}
				realm.t()

			}
		}
	}

}
