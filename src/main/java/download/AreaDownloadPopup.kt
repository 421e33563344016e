/*
 * Shows a download popup for one package: its title, its route count, and a message and button
 * that follow the sync state. The package id, model id and model type come from the bundle that
 * DownloadPopupController.newInstance builds. bindContent reads the package from the cached
 * package realm, applies the current sync state, then follows PackageSyncManager's active flow on
 * the main thread. The inherited state handling calls applyState, which sets the success or error
 * text and the button's action. Done reports the model to the listener and pops the parent; retry
 * selects the package again and rebinds.
 */
package download

import io.reactivex.android.schedulers.AndroidSchedulers
import android.os.Bundle
import android.view.View
import app.auth.TrackedScreen
import app.common.formatNumber
import app.controller.ControllerParams
import app.controller.DownloadController
import app.controller.DownloadController.State
import app.core.AnalyticsScreen
import app.core.RealmProvider
import app.sync.PackageSyncManager
import app.tasks.Task
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Area
import com.raltaren.android.model.ModelType
import com.raltaren.android.model.Package
import com.raltaren.android.model.Route
import com.raltaren.android.model.Trail

class AreaDownloadPopup(args: Bundle) : DownloadController(args) {

    private val packageId = args.getInt(DownloadPopupController.packageIdKey)
    private val modelId = args.getInt(DownloadPopupController.modelIdKey)
    /**
     * If the key is absent, the type falls back to Area; valueOf throws on a name that is not a
     * ModelType constant.
     */
    private val modelType = ModelType.valueOf(
            args.getString(
                    DownloadPopupController.modelTypeKey,
                    ModelType.Area.toString()
            )
    )

    private var listener: DownloadListener? = null

    /**
     * Set only in bindContent when the package is found, so until then getDownloadButtonText
     * returns an empty string.
     */
    private var downloadButtonText: String? = null

    override fun getDownloadButtonText(): String = downloadButtonText ?: ""

    override fun createViewModel(): ControllerParams {
        return ControllerParams("Area Download", showBar = true, false)
    }

    fun setListener(listener: DownloadListener?) {
        this.listener = listener
    }

    override fun bindContent() {
        val realm = RealmProvider.getCachedPackageRealm(AppServices)
        val pack = realm
            .where(Package::class.java)
            .equalTo("id", packageId)
            .findFirst()

        // When no package has this id, no text is bound and no subscription is made.
        if (pack != null) {
            downloadButtonText = view?.context?.getString(R.string.download_package_title, pack.title)

            titleTextView.text = pack.title

            val numRoutes = pack.numRoutes
            subtitleTextView.text = view?.context?.resources
                    ?.getQuantityString(R.plurals.download_routes, numRoutes, formatNumber(numRoutes))

            // Applies the state known now, so the view does not wait for the flow;
            // distinctUntilChanged then drops repeated values, and flow updates pass true as the
            // second argument.
            updateSyncState(PackageSyncManager.isActive)

            subscription = PackageSyncManager.activeFlow()
                    .observeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe { isActive -> updateSyncState(isActive, true) }
        }
    }

    override fun startDownload() {
        PackageSyncManager.selectPackage(packageId)
    }

    override fun createDownloadTask(): Task? {
        // The result can be null, as the nullable Task return type allows.
        return PackageSyncManager.findTaskForPackage(packageId)
    }

    override fun getTrackedScreen(): TrackedScreen {
        return AnalyticsScreen.AreaDownloadPopup
    }

    override fun applyState(state: State, fromSync: Boolean) {
        // The base class runs first, so the texts and click handlers set below take effect over
        // whatever it set.
        super.applyState(state, fromSync)
        when (state) {
            State.Success -> {
                esMessageTextView.text = view?.context?.getString(R.string.download_success)
                // The title comes from the main realm, not the package realm; it is null for an
                // unmatched id or for any other model type.
                val modelName = when (modelType) {
                    ModelType.Area -> {
                        val realm = RealmProvider.getCachedMainRealm(AppServices)
                        realm
                            .where(Area::class.java)
                            .equalTo("id", modelId)
                            .findFirst()?.title
                    }
                    ModelType.Route -> {
                        val realm = RealmProvider.getCachedMainRealm(AppServices)
                        realm
                            .where(Route::class.java)
                            .equalTo("id", modelId)
                            .findFirst()?.title
                    }
                    ModelType.Trail -> {
                        val realm = RealmProvider.getCachedMainRealm(AppServices)
                        realm
                            .where(Trail::class.java)
                            .equalTo("id", modelId)
                            .findFirst()?.title
                    }
                    else -> null
                }
                // Without a title, the generic continue text is used, for example when modelId
                // matches no Trail row.
                esButton.text =
                    modelName?.let {
                        view?.context?.getString(R.string.download_continue, modelName)
                    } ?: view?.context?.getString(R.string.download_continue_no_title)
                // Each success replaces any earlier click handler, so done and retry never both
                // stay attached.
                esButton.setOnClickListener(View.OnClickListener { this.onDoneClicked(it) })
            }
            State.Error -> {
                esMessageTextView.text = view?.context?.getString(R.string.download_package_error)
                esButton.text = view?.context?.getString(R.string.download_package_error_retry)
                esButton.setOnClickListener(View.OnClickListener { this.onRetryClicked(it) })
            }
            else -> {
            }
        }
    }

    /**
     * With no listener set, only the parent is popped.
     */
    private fun onDoneClicked(view: View) {
        listener?.onDownload(modelId, modelType)
        // The popup itself is popped: the screen just opened may have put its own modal on top.
        parentController?.let { it.router.popController(it) }
    }

    private fun onRetryClicked(view: View) {
        startDownload()
        // The failed download ended the subscription, so the view follows the scheduler again.
        bindContent()
    }
}
