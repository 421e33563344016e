/*
 * Lists packages from the package realm in a recycler view, with a switch that shows only selected
 * packages and a button that toggles the adapter's edit mode. createView builds the views and the
 * adapter, then onViewCreated opens the realm and calls loadPackages, which needs both. Each
 * loadPackages call replaces the earlier live query. The results go to the adapter, and the count
 * of installed selected packages enables or disables the toolbar controls. Edit mode is kept
 * across view recreation through the saved view state, and a one-time layout listener shows the
 * toolbar.
 */
package download

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.PackageActionListener
import app.adapters.PackageAdapter
import app.area.AreaController
import app.auth.TrackedScreen
import app.common.disposeIfNotDisposed
import app.controller.BaseController
import app.controller.ContainerController
import app.controller.ControllerParams
import app.controller.ScrollToolbarHost
import app.controller.ToolbarAware
import app.core.AnalyticsScreen
import app.core.RealmProvider
import app.settings.SettingsController
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Package
import com.raltaren.android.widget.SeparatorItemDecoration
import analytics.RemoteConfigManager
import io.realm.Realm
import io.realm.Sort
import valdabex.PhotoStorageController
import app.packages.PackageState

class ManagePackagesController : BaseController(), ScrollToolbarHost,
    PackageActionListener, ToolbarAware, View.OnLayoutChangeListener {

    lateinit var recyclerView: RecyclerView
    lateinit var editButton: Button
    lateinit var downloadedOnlySwitch: SwitchCompat
    lateinit var adapter: PackageAdapter
    /**
     * Opened in onViewCreated and closed in onDestroyView; loadPackages must only run while it is
     * open.
     */
    lateinit var realm: Realm

    /** Subscription for running queries against de realm database */
    private var packagesSubscription: Disposable? = null

    override var toolbarView: View? = null

    override fun createViewModel(): ControllerParams {
        return ControllerParams(
            "Manage Areas",
            showBar = true
        )
    }

    /**
     * The settings button is set only when the parent is a ContainerController; otherwise nothing
     * happens.
     */
    override fun onToolbarUpdated() {
        (parentController as? ContainerController)?.setRightButton(R.drawable.ic_settings, View.OnClickListener {
            routeToChild(SettingsController())
        })
    }

    override fun onPackageSelected(packageId: Int) {
        val areaController = AreaController.FACTORY.newInstance(packageId)
        push(areaController)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        realm = RealmProvider.openPackageRealm(AppServices)

        // load the underlying packages
        loadPackages()
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_packages, container, false)

        toolbarView = view.findViewById(R.id.top_bar)
        // all the views you need to push up above the line...
        ViewCompat.setElevation(toolbarView as View, container.context.resources.getDimension(R.dimen.unit))

        recyclerView = view.findViewById(R.id.packages_recyclerview)
        editButton = view.findViewById(R.id.edit_button)
        downloadedOnlySwitch = view.findViewById(R.id.downloaded_switch)
        adapter = PackageAdapter(this)
        recyclerView.adapter = adapter

        // With no activity attached, neither the layout manager nor the separators are set.
        activity?.let {
            recyclerView.layoutManager = LinearLayoutManager(it)
            recyclerView.addItemDecoration(SeparatorItemDecoration(it))
        }

        // Scroll callbacks are hooked up only when the layout inflates an ObservableRecyclerView.
        if (recyclerView is ObservableRecyclerView) {
            (recyclerView as ObservableRecyclerView).setScrollViewCallbacks(this)
        }

        editButton.setOnClickListener {
            // enable/disable editing mode
            adapter.isEditMode = !adapter.isEditMode
            updateEditButtonText()
        }

        // The photos button is shown and wired only when remote config enables photo storage
        // management.
        if (RemoteConfigManager.getInstance().isPhotoStorageManagementEnabled()) {
            view.findViewById<Button?>(R.id.photos_button)?.let { photosButton ->
                photosButton.setOnClickListener {
                    push(PhotoStorageController())
                }
                photosButton.visibility = View.VISIBLE
            }
        }

        // Checked changes are ignored while isAttached is false.
        downloadedOnlySwitch.setOnCheckedChangeListener { _, _ ->
            if (!isAttached) return@setOnCheckedChangeListener

            // reload the packages adapter on toggle
            loadPackages()
        }

        // swallow clicks on the top bar
        toolbarView?.setOnClickListener { }
        // Removed again in onLayoutChange, so it fires for the first layout only.
        toolbarView?.addOnLayoutChangeListener(this)

        return view
    }

    fun loadPackages() {

        // If we have an active subscription, dispose it
        if (packagesSubscription != null) packagesSubscription!!.disposeIfNotDisposed()

        // Unfiltered by default; with the switch checked, only packages whose rawState equals
        // Selected are kept.
        var query = realm.where(Package::class.java)
        if (downloadedOnlySwitch.isChecked) {
            query = query.equalTo("rawState", PackageState.Selected.rawValue)
        }
        // Sorted by intl, then by title, both ascending; the async results emit again whenever the
        // matching rows change.
        packagesSubscription = query
                .sort(arrayOf("intl", "title"), arrayOf(Sort.ASCENDING, Sort.ASCENDING))
                .findAllAsync()
                .asFlowable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { packages ->
                    adapter.setPackages(packages)

                    // Counts within the delivered list only: for example, two selected packages,
                    // one with no installDate, give a count of 1.
                    val query = packages
                            .where()
                            .equalTo("rawState", PackageState.Selected.rawValue)
                            .isNotNull("installDate")

                    val count = query.count()

                    updateForCount(count.toInt())
                }
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // The adapter is emptied and all subscriptions are disposed before realm.close(), so
        // nothing keeps reading the closed realm's results.
        adapter.setPackages(null)
        adapter.clearSubscriptions()

        if (packagesSubscription != null) packagesSubscription!!.disposeIfNotDisposed()
        realm.close()
    }

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        val editMode = savedViewState.getBoolean(EDIT_MODE_KEY)
        // Only true is applied; false leaves the adapter's edit mode as it is.
        if (editMode) {
            adapter.isEditMode = editMode
            updateEditButtonText()
        }
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        outState.putBoolean(EDIT_MODE_KEY, adapter.isEditMode)
    }

    fun updateEditButtonText() {
        editButton.text = activity?.getString(
            (if (adapter.isEditMode) R.string.done_editing_packages
            else R.string.edit_packages
                    )
        )
    }

    override fun getTrackedScreen(): TrackedScreen {
        return AnalyticsScreen.AreaDownload
    }

    fun updateForCount(count: Int) {
        // Both controls are looked up under toolbarView and are enabled only when at least one
        // installed selected package exists.
        toolbarView?.findViewById<View>(R.id.downloaded_switch)?.isEnabled = count > 0
        toolbarView?.findViewById<View>(R.id.edit_button)?.isEnabled = count > 0

        if (count == 0) {
            adapter.isEditMode = false
            updateEditButtonText()
            // Unchecking fires the switch listener, which reloads the full list when the
            // controller is attached; for example, a filtered list with zero installed packages
            // falls back to all packages.
            if (downloadedOnlySwitch.isChecked) {
                downloadedOnlySwitch.toggle()
            }
        }
    }

    companion object {
        private val EDIT_MODE_KEY = "EDIT_MODE"
    }

    /**
     * The recycler is the content view that the scroll toolbar host works with.
     */
    override val contentView: View get() = recyclerView

    // Immediately show the toolbar once laid out
    override fun onLayoutChange(
        v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int,
        oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // Shows the toolbar, then unregisters this listener so later layouts leave it alone.
        showToolbar(false)
        toolbarView?.removeOnLayoutChangeListener(this)
    }
}
