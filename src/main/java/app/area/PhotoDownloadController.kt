/*
 * Download screen for an area's photos. It reads the area id, photo count and title from the
 * bundle built by PhotoDownloadModalController. bindContent chooses a subtitle, then either shows
 * the already-downloaded state or follows ImageTaskQueue activity. startDownload and
 * createDownloadTask both key their task by area id. applyState adds message text, button text and
 * a button action for the success, error and already-downloaded states.
 */
package app.area

import android.os.Bundle

import app.auth.TrackedScreen
import app.common.formatNumber
import app.controller.ControllerParams
import app.controller.DownloadController
import app.core.AnalyticsScreen
import app.core.RealmProvider
import app.photo.ImageTaskQueue
import app.tasks.Task
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Area
import com.raltaren.android.model.hasRecentDate
import io.reactivex.android.schedulers.AndroidSchedulers

class PhotoDownloadController(args: Bundle) : DownloadController(args) {
    override fun createViewModel() = ControllerParams("Download Photos", true)

    fun getDownloadTitle() = view?.context?.getString(R.string.download_photos_area_title, getTitle())

    fun getAreaId() = args.getInt(PhotoDownloadModalController.KEY_AREA_ID)

    fun getNumPhotos() = args.getInt(PhotoDownloadModalController.KEY_NUM_PHOTOS)

    override fun bindContent() {
        titleTextView.text = getDownloadTitle()
        // With a limit of 500, for example, a count of 600 shows the size warning and a count of
        // 500 shows the normal subtitle.
        if (getNumPhotos() > AreaController.FACTORY.photoLimit()) {
            subtitleTextView.setText(R.string.download_photos_size_warning)
        } else {
            subtitleTextView.setText(R.string.download_photos_subtitle)
        }

        val area = RealmProvider.getCachedMainRealm(AppServices).where(Area::class.java).equalTo("id", getAreaId()).findFirst()
        val updated = area?.downloadPhotosDate
        // downloadPhotosDate.time is epoch milliseconds, so the stored fix time is compared as
        // milliseconds. An area downloaded earlier must be downloaded again, even with a recent
        // date.
        val requiresRedownload = area != null && updated != null && updated.time < AppPreferences.installedValdaBexFix
        // PreviouslyDownloaded is used only when no redownload is required and the area exists
        // with a recent date; a missing area falls through to live tracking.
        if (!requiresRedownload && area != null && area.hasRecentDate) {
            applyState(DownloadController.State.PreviouslyDownloaded, false)
        } else {
            // The current queue activity is applied first, and the flow then updates the state on
            // each change; distinctUntilChanged drops repeated values.
            updateSyncState(ImageTaskQueue.isActive)

            subscription = ImageTaskQueue.activeFlow()
                    .observeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe { active ->
                        updateSyncState(active, true)
                    }
        }
    }

    override fun startDownload() {
        ImageTaskQueue.getOrCreateTask(getAreaId())
    }

    override fun getDownloadButtonText(): String? {
        // The count selects the plural form; a count of zero passes an empty string instead of a
        // formatted number.
        return view?.context?.resources?.getQuantityString(R.plurals.download_photos_button_title, getNumPhotos(), if (getNumPhotos() == 0) "" else formatNumber(getNumPhotos()))
    }

    override fun createDownloadTask(): Task? {
        // Looks up the existing task for this area and may return null.
        return ImageTaskQueue.findTask(getAreaId())
    }

    override fun getTrackedScreen() = AnalyticsScreen.PhotoDownloadPopup

    fun getTitle(): String {
        // Falls back to an empty string when the bundle has no title.
        return args.getString(PhotoDownloadModalController.KEY_TITLE, "")
    }

    override fun applyState(state: DownloadController.State, earlierState: Boolean) {
        // The base state is applied first, and the texts and actions set here then override it for
        // the three handled states.
        super.applyState(state, earlierState)
        when (state) {
            DownloadController.State.Success -> {
                esMessageTextView.text = view?.context?.getString(R.string.download_photos_success_message)
                esButton.text = view?.context?.getString(R.string.download_photos_success_button)
                esButton.setOnClickListener { onSuccessButtonClicked() }
            }
            DownloadController.State.Error -> {
                esMessageTextView.text = view?.context?.getString(R.string.download_photos_error_message)
                esButton.text = view?.context?.getString(R.string.download_photos_error_button)
                esButton.setOnClickListener { onErrorRetryClicked() }
            }
            DownloadController.State.PreviouslyDownloaded -> {
                esMessageTextView.text = view?.context?.getString(R.string.download_photos_already_downloaded)
                esButton.text = view?.context?.getString(R.string.download_photos_already_downloaded_button)
                esButton.setOnClickListener { onAlreadyDownloadedClicked() }
            }
            else -> {
            }
        }
    }

    private fun onSuccessButtonClicked() {
        // Success and already-downloaded both close the modal by popping from the parent's router.
        parentController?.router?.popCurrentController()
    }

    private fun onErrorRetryClicked() {
        // Retry restarts the task for the area, then follows queue activity again, as bindContent
        // does.
        startDownload()

        subscription = ImageTaskQueue.activeFlow()
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe { active ->
                    updateSyncState(active, true)
                }
    }

    private fun onAlreadyDownloadedClicked() {
        parentController?.router?.popCurrentController()
    }
}
