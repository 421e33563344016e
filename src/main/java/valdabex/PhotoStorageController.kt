/*
 * Shows the photos cached for offline use, grouped by the areas whose photos were downloaded. On
 * attach it watches the Realm areas that have a downloadPhotosDate. Each emission builds rows with
 * a location chain, photo keys and update status on the IO dispatcher and shows them. A background
 * pass then sums cached sizes from the PhotoCacheIndex and adds one entry for cached photos that
 * belong to no listed area. Adapter callbacks open an area, open a download modal, or delete an
 * area's cached photos and clear its download dates in Realm. The areas list is shared by the size
 * pass and the delete action, and both jobs are cancelled in onDestroyView.
 */
package valdabex

import app.adapters.AreaListAdapter
import app.adapters.PhotoAreaStorage
import app.adapters.UpdateStatus
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.area.AreaController
import app.area.PhotoDownloadModalController
import app.auth.TrackedScreen
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Area
import com.raltaren.android.model.ancestors
import com.raltaren.android.model.isStale
import app.common.PhotoCacheIndex
import app.container.AppContainerController
import app.controller.BaseController
import app.controller.ControllerParams
import app.core.AnalyticsScreen
import app.core.RealmProvider
import io.realm.kotlin.toFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import units.ActivityType

class PhotoStorageController : BaseController() {

    private var recyclerView: RecyclerView? = null
    private var emptyLayout: LinearLayout? = null
    private var adapter: AreaListAdapter? = null
    /**
     * Created on first use; calculateSizes, buildOtherAreaEntry, deleteAreaPhotos and cachedSize
     * all read or change this one index.
     */
    private val storage: PhotoCacheIndex by lazy { PhotoCacheIndex() }

    /**
     * Current rows, null until the first display. calculateSizes replaces it on the main thread,
     * and deleteAreaPhotos edits it in place.
     */
    private var areas: MutableList<PhotoAreaStorage>? = null
    private var loadJob: Job? = null
    /**
     * The running size pass. It is cancelled on every new emission, so an older pass cannot
     * overwrite rows built from newer results.
     */
    private var displayJob: Job? = null
    /**
     * The first size pass skips loadIndex; every later pass calls it before reading sizes.
     */
    private var firstCalculation = true

    override fun createViewModel(): ControllerParams {
        return ControllerParams(title = "Offline Photo Storage",
                showBar = true)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Launched here and cancelled in onDestroyView, so the Realm query is watched only while a
        // view exists.
        loadJob = launch { loadData() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_photo_storage, container, false)

        // The adapter gets three callbacks: row tap, update request and delete request.
        adapter = AreaListAdapter(::showArea, ::updateAreaPhotos, ::deleteAreaPhotos).also {
            recyclerView = view.findViewById<RecyclerView>(R.id.photo_storage_recyclerview).apply {
                layoutManager = LinearLayoutManager(view.context)
                adapter = it
            }
        }
        emptyLayout = view.findViewById(R.id.empty_layout)
        return view
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        loadJob?.cancel()
        displayJob?.cancel()
    }

    private suspend fun loadData() {
        // use closes the Realm once collect ends, which happens when loadJob is cancelled.
        RealmProvider.openMainRealm(AppServices).use { realm ->
            realm.where(Area::class.java).isNotNull("downloadPhotosDate").findAll().toFlow().conflate()
                    .collect { results ->
                        displayJob?.cancel()
                        // With no downloaded areas the list is only hidden; the adapter keeps
                        // whatever rows it had.
                        if (results.isEmpty()) {
                            setEmptyVisible(true)
                            return@collect
                        } else {
                            // Building rows walks relations and whole subtrees, so it runs on the
                            // IO dispatcher.
                            withContext(Dispatchers.IO) {
                                displayAreas(results)
                            }
                        }
                    }
        }
    }

    private suspend fun displayAreas(areaList: List<Area>) {
        // Drops an area if any ancestor Area was downloaded later. For example, a child downloaded
        // on day 1 under a parent downloaded on day 3 is hidden, because the parent's row includes
        // the child's photos. An ancestor with an equal or earlier date keeps the area listed.
        val areaDataList = areaList
                .filter { area -> area.ancestors.none { (it as? Area)?.downloadPhotosDate?.after(area.downloadPhotosDate) == true } }
                .map { area ->
                    val ancestors = area.ancestors
                    // For ancestors Country and Region and title Crag this gives "Country > Region
                    // > Crag"; with no ancestors it is just the title.
                    val locationString = ancestors
                            .takeIf { it.isNotEmpty() }
                            ?.map { it.title }
                            ?.joinToString(" > ")
                            ?.let { it + " > " + area.title }
                            ?: area.title

                    val imageUrls = mutableSetOf<String>().also { collectPhotoKeys(it, area = area) }

                    // Downloads made before installedValdaBexFix are flagged as
                    // PackageUpdateBug whatever their staleness or ancestors.
                    val updateStatus = if (area.downloadPhotosDate?.let { it.time < AppPreferences.installedValdaBexFix } == true) {
                        UpdateStatus.PackageUpdateBug
                    } else {
                        // Any ancestor that still has a download date reaching this branch is not
                        // later than this area, because of the filter above.
                        if (ancestors.any { (it as? Area)?.downloadPhotosDate != null }) {
                            if (area.isStale()) {
                                UpdateStatus.EarlierAncestorUpdateAvailable
                            } else {
                                UpdateStatus.EarlierAncestor
                            }
                        } else {
                            if (area.isStale()) {
                                UpdateStatus.UpdateAvailable
                            } else {
                                UpdateStatus.Default
                            }
                        }
                    }

                    // The size field is left null here; calculateSizes fills it in later.
                    PhotoAreaStorage(area.id, area.title, locationString, area.downloadPhotosDate, imageUrls, null, updateStatus)
                }
                .sortedBy { it.locationChainString }
                .toMutableList()

        // Assigned from the IO dispatcher, before the main-thread update below.
        this@PhotoStorageController.areas = areaDataList
        withContext(Dispatchers.Main) {
            setEmptyVisible(false)
            adapter?.setAreas(areaDataList)
        }

        // Kept in displayJob so the next emission or onDestroyView can cancel it.
        displayJob = launch(Dispatchers.IO) {
            calculateSizes(areaDataList)
        }
    }

    private suspend fun calculateSizes(list: MutableList<PhotoAreaStorage>) {
        if (firstCalculation) {
            firstCalculation = false
        } else {
            storage.loadIndex()
        }
        // The pass fills a copy: the adapter shows the given list, and a delete edits it on the
        // main thread. The copy replaces both once it is done.
        val list = list.toMutableList()
        // Each row is replaced by a copy carrying its cached byte total. The count of keys missing
        // from the index is not used.
        list.forEachIndexed { i, it ->
            val sizeInfo = it.imageUrls.sumSizes()
            list[i] = it.copy(totalPhotoSizeBytes = sizeInfo.first)
        }
        // Added after sorting, so the extra entry always comes last.
        val otherArea = list.buildOtherAreaEntry()
        otherArea?.let {
            list.add(it)
        }

        withContext(Dispatchers.Main) {
            areas = list
            adapter?.setAreas(list)
        }
    }

    /**
     * Returns the total bytes of the keys found in the index and the number of keys not found. For
     * sizes 100, missing and 50 it returns (150, 1).
     */
    private fun Set<String>.sumSizes(): Pair<Long, Int> {
        var cachedSize = 0L
        var failedCount = 0
        forEach {
            val imageSize = cachedSize(it)
            if (imageSize > -1) {
                cachedSize += imageSize
            } else {
                failedCount++
            }
        }
        return Pair(cachedSize, failedCount)
    }

    // Collects cached photos that belong to none of the listed areas into one extra entry.
    private fun List<PhotoAreaStorage>.buildOtherAreaEntry(): PhotoAreaStorage? {
        // The union of every listed area's keys; anything outside it in the index becomes the
        // extra entry.
        val allUrls = flatMap { it.imageUrls }.toSet()
        return storage.getEntriesExcluding(allUrls)
                .takeIf { it.isNotEmpty() }
                ?.let { map ->
                    val size: Long = map.entries.sumOf { it.value.metaPlusDataSize }
                    // Id -1 marks this entry for deleteAreaPhotos. It has no date and an empty
                    // title.
                    PhotoAreaStorage(-1, "", applicationContext?.getString(R.string.photo_storage_other_area) ?: "", null, map.keys, size)
                }
    }


    /**
     * Clears dates on the whole subtree, so callers must be inside a Realm write transaction.
     */
    private fun clearDownloadDates(area: Area) {
        if (area.downloadPhotosDate != null) {
            area.downloadPhotosDate = null
        }
        area.childAreas?.forEach {
            clearDownloadDates(it)
        }
    }

    /**
     * Adds the image and thumbnail keys of the area's own images, of its routes' images and,
     * recursively, of all child areas. The set merges keys that appear more than once.
     */
    private fun collectPhotoKeys(set: MutableSet<String>, area: Area) {
        area.images.forEach {
            set.add((it.imageUrl(ActivityType.Climb)))
            set.add((it.thumbnailUrl(ActivityType.Climb)))
        }
        area.routes?.forEach {
            it.images.forEach {
                set.add((it.imageUrl(ActivityType.Climb)))
                set.add((it.thumbnailUrl(ActivityType.Climb)))
            }
        }
        area.childAreas?.forEach {
            collectPhotoKeys(set, it)
        }
    }

    private fun showArea(area: PhotoAreaStorage) {
        push(AreaController.FACTORY.newInstance(area.areaId))
    }

    private fun updateAreaPhotos(area: PhotoAreaStorage) {
        // Every image contributes two keys to imageUrls.
        val modal = PhotoDownloadModalController.newInstance(area.areaId, area.imageUrls.size / 2, area.title)
        (parentController as? AppContainerController)?.pushController(modal)
    }

    private fun deleteAreaPhotos(area: PhotoAreaStorage) {
        // The index is -1 when areas is null or the row is absent; in that case no Loading state
        // is shown, but the removal still runs.
        val index = areas?.indexOfFirst { it.areaId == area.areaId } ?: -1
        if (index > -1) {
            // Shows the row as Loading while its cache entries are removed on the IO dispatcher.
            areas!![index] = areas!![index].copy(status = UpdateStatus.Loading)
            adapter?.setAreas(areas)
        }

        launch(Dispatchers.IO) {
            storage.removeEntries(area.imageUrls)
            withContext(Dispatchers.Main) {
                // The extra entry has no Realm area, so it is dropped from the list directly. For
                // a real area, clearing its dates removes it from the watched query, which
                // rebuilds the list.
                if (area.areaId == -1) {
                    areas?.removeAll { it.areaId == -1 }
                    adapter?.setAreas(areas)
                } else {
                    // This write runs on the main dispatcher, inside withContext.
                    RealmProvider.openMainRealm(AppServices).use { realm ->
                        realm.beginTransaction()

                        realm.where(Area::class.java).equalTo("id", area.areaId).findFirst()?.let { area ->
                            clearDownloadDates(area)
                        }

                        realm.commitTransaction()
                    }
                }
            }
        }
    }

    private fun setEmptyVisible(visible: Boolean) {
        emptyLayout?.visibility = if (visible) View.VISIBLE else View.GONE
        recyclerView?.visibility = if (visible) View.GONE else View.VISIBLE
    }

    override fun getTrackedScreen(): TrackedScreen {
        return AnalyticsScreen.PhotoStorage
    }

    private fun cachedSize(url: String): Long {
        // -1 means the key is not in the index; sumSizes counts it as missing.
        return storage.getEntry(url)?.metaPlusDataSize ?: -1
    }
}
