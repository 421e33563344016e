package download

import android.os.Bundle
import android.view.View
import app.auth.TokenProvider
import common.formatNumber
import app.controller.ControllerParams
import controller.PackageDownloadController
import controller.PackageDownloadController.DownloadState
import app.core.AnalyticsScreen
import app.core.RealmProvider
import app.sync.PackageSyncManager
import app.tasks.Task2
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Area
import com.raltaren.android.model.ModelType
import com.raltaren.android.model.Package
import com.raltaren.android.model.Route
import com.raltaren.android.model.Trail

/**
 * Shows download progress for one package. On success it offers to continue to the area, route or
 * trail given by the model id.
 */
class AreaDownloadPopup(args: Bundle) : PackageDownloadController(args) {

    private val packageId = args.getInt(DownloadPopupController.packageIdKey)
    private val modelId = args.getInt(DownloadPopupController.modelIdKey)
    /**
     * A missing type falls back to Area. A stored name that matches no ModelType makes valueOf
     * throw.
     */
    private val modelType = ModelType.valueOf(
            args.getString(
                    DownloadPopupController.modelTypeKey,
                    ModelType.Area.toString()
            )
    )

    private var listener: DownloadListener? = null

    override var downloadButtonText: String? = null

    override fun createViewModel(): ControllerParams {
        return ControllerParams("Area Download", showToolbar = true, false)
    }

    fun setListener(listener: DownloadListener?) {
        this.listener = listener
    }

    override fun bindContent() {
        val realm = RealmProvider.getCachedPackageRealm(AppServices.INSTANCE)
        val packages = realm
            .M0(Package::class.java)
            .n("id", packageId)
            .u()

        // If no package has this id, the title, subtitle, button text and sync state are all left
        // unset.
        if (packages != null) {
            downloadButtonText = F1()?.context?.getString(R.string.download_package_title, packages.title)

            titleTextView.text = packages.title

            val numRoutes = packages.numCommentsValue
            subtitleTextView.text = F1()?.context?.resources
                    ?.getQuantityString(R.plurals.download_routes, numRoutes, formatNumber(numRoutes))

            val taskScheduler = PackageSyncManager.taskScheduler
            // The current scheduler state is applied first, so the view is right before activeFlow
            // emits anything.
            updateSyncState(taskScheduler.isActive)

            val subscription = taskScheduler.activeFlow()
                    .p(cb.a_2.c())
                    .g()
                    .x { isActive -> updateSyncState(isActive, true) }
            setSubscription(subscription)
        }
    }

    override fun startDownload() {
        // Selecting the package in the shared scheduler starts the download. Retry goes through
        // this same path.
        PackageSyncManager.taskScheduler.selectPackage(packageId)
    }

    override fun createDownloadTask(): Task2<Any> {
        return PackageSyncManager.taskScheduler.findTaskForPackage(packageId)
    }

    override fun getTitleInfo(): TokenProvider {
        return AnalyticsScreen.AreaDownloadPopup
    }

    override fun applyState(state: DownloadState, fromSync: Boolean) {
        // The base handling runs first. This override only fills in the texts and actions for
        // success and error.
        super.applyState(state, fromSync)
        when (state) {
            DownloadState.Success -> {
                esMessageTextView.text = F1()?.context?.getString(R.string.download_success)
                // Only Area, Route and Trail are looked up. Any other type gets the untitled
                // continue text.
                val modelName = when (modelType) {
                    ModelType.Area -> {
                        val realm = RealmProvider.getCachedMainRealm(AppServices.INSTANCE)
                        realm
                            .M0(Area::class.java)
                            .n("id", modelId)
                            .u()?.title
                    }
                    ModelType.Route -> {
                        val realm = RealmProvider.getCachedMainRealm(AppServices.INSTANCE)
                        realm
                            .M0(Route::class.java)
                            .n("id", modelId)
                            .u()?.title
                    }
                    ModelType.Trail -> {
                        val realm = RealmProvider.getCachedMainRealm(AppServices.INSTANCE)
                        realm
                            .M0(Trail::class.java)
                            .n("id", modelId)
                            .u()?.title
                    }
                    else -> null
                }
                // A model that is not found, or has no title, falls back to the no-title string.
                esButton.text =
                    modelName?.let {
                        F1()?.context?.getString(R.string.download_continue, modelName)
                    } ?: F1()?.context?.getString(R.string.download_continue_no_title)
                esButton.setOnClickListener(View.OnClickListener { this.onDoneClicked(it) })
            }
            DownloadState.Error -> {
                esMessageTextView.text = F1()?.context?.getString(R.string.download_package_error)
                esButton.text = F1()?.context?.getString(R.string.download_package_error_retry)
                esButton.setOnClickListener(View.OnClickListener { this.onRetryClicked(it) })
            }
            else -> {
            }
        }
    }

    private fun onDoneClicked(view: View) {
        // The listener may be null. In that case only the following call runs.
        listener?.onDownload(modelId, modelType)
        C1()?.E1()?.M()
    }

    private fun onRetryClicked(view: View) {
        // A retry selects the same package id again in the scheduler.
        startDownload()
    }
}
