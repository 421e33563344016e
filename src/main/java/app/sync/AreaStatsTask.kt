/*
 * Recomputes derived statistics for every area of the given packages, with one Realm write per
 * package: depth level, route counts and a bounding box of mapped coordinates. call handles the
 * packages in list order. The first exception stops the rest and is recorded on both the task and
 * the result. In every case the listener is told the task ended, and the latch counts down.
 */
package app.sync

import app.core.RealmProvider
import logging.Logger
import app.tasks.Task
import app.tasks.TaskListener
import app.tasks.TaskResult
import com.raltaren.android.AppServices
import com.raltaren.android.model.Area
import java.util.concurrent.CountDownLatch

class AreaStatsTask(private val packageIds: List<Int>, doneSignal: CountDownLatch, listener: TaskListener): Task(doneSignal, listener) {

	private fun updateAreaStats(packageId: Int) {
		Logger.info("doPostInstall $packageId")
		val start = System.currentTimeMillis()
		val fullRealm = RealmProvider.openMainRealm(AppServices)
		fullRealm.use { fullRealm ->
			fullRealm.beginTransaction()
			val areas = fullRealm.where(Area::class.java).equalTo("packageRef.id", packageId).findAll()
			for (area in areas) {
				// Level counts the comma-separated parent ids, so "4,17" gives 2 and an empty
				// string gives 0.
				area.level = if (area.parentIds.isEmpty()) 0 else area.parentIds.split(',').size
				area.numRoutesThisArea = area.routes?.size ?: 0
				// An area counts as mapped only when both x and y are nonzero.
				val childAreasWithLocations = area.childAreas?.filter { it.x != 0 && it.y != 0 } ?: listOf()
				area.numMappedSubAreas = childAreasWithLocations.size
				val descendantsWithLocations = area.allDescendantAreas.filter { it.x != 0 && it.y != 0 }
				// Sums the routes of mapped descendants, then adds the area's own routes when it
				// is mapped too.
				area.numMappedRoutes = descendantsWithLocations.map{it.routes?.size ?: 0}.sum()
				if (area.x != 0 && area.y != 0) {
					area.numMappedRoutes = area.numMappedRoutes + area.numRoutesThisArea
				}
				if (descendantsWithLocations.isNotEmpty()) {
					// A zero own value seeds with MAX/MIN so the first descendant replaces it;
					// north takes the largest y, south the smallest.
					var west = area.x.let{ if (it != 0) it else Int.MAX_VALUE }
					var east = area.x.let{ if (it != 0) it else Int.MIN_VALUE }
					var north = area.y.let{ if (it != 0) it else Int.MIN_VALUE }
					var south = area.y.let{ if (it != 0) it else Int.MAX_VALUE}
					for (a in descendantsWithLocations) {
						if (a.x < west) west = a.x
						if (a.x > east) east = a.x
						if (a.y > north) north = a.y
						if (a.y < south) south = a.y
					}
					// b and t hold the south and north y, and l and r hold the west and east x.
					area.b = south
					area.l = west
					area.t = north
					area.r = east
				}
				else if (area.x != 0 && area.y != 0) {
					area.b = area.y
					area.t = area.y
					area.l = area.x
					area.r = area.x
				}
			}
			fullRealm.commitTransaction()
		}
		Logger.info("doPostInstall for $packageId took ${System.currentTimeMillis() - start}ms")
	}

	private fun updateAllAreas(): TaskResult {
		val result = TaskResult(this)
		try {
			for (packageId in packageIds) {
				updateAreaStats(packageId)
			}
		} catch (e: Exception) {
			setError(e)
			result.setError(error)
		} finally {
			listener.onTaskEnded(this, result.error)
			doneSignal.countDown()
		}

		return result
	}

	override fun equals(other: Any?): Boolean {
		val that = other as? AreaStatsTask ?: return false
		return that.packageIds == this.packageIds
	}

	/**
	 * Equal lists have equal sums, which keeps this consistent with equals.
	 */
	override fun hashCode(): Int = packageIds.sum()

	override fun call(): TaskResult {
		return updateAllAreas()
	}
}
