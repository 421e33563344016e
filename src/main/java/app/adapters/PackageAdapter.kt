/*
 * Lists packages and turns a row click into a package action chosen from the install state,
 * download state, stored error message and edit-mode flag. The list and edit mode are held here,
 * and a change to either rebinds all rows. Holders are bound with one shared CompositeDisposable
 * for their progress updates, which is cleared whenever a new list is set or clearSubscriptions is
 * called.
 */
package app.adapters

import io.reactivex.disposables.CompositeDisposable
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.common.createDisplayDateFormat
import app.core.RealmProvider
import app.packages.DownloadState
import app.packages.InstallInfo
import app.packages.PackageState
import app.sync.PackageSyncManager
import com.raltaren.android.AppServices
import com.raltaren.android.model.Package

open class PackageAdapter(private val listener: PackageActionListener) : androidx.recyclerview.widget.RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var packages: List<Package>? = null
    private val displayDateFormat = createDisplayDateFormat()
    private var editMode = false
    /**
     * Shared by all bound rows. clear() disposes them but keeps the container usable for later
     * binds.
     */
    private var progressSubscriptions = CompositeDisposable()

    /**
     * Looks the package up again by id in the cached package Realm, so the current state decides
     * the action; an unknown id does nothing. Checks run in order and the first match wins:
     * Available selects it, Selected with an errored download is reselected or updated depending
     * on the error message, and any other Selected package is removed in edit mode or passed to
     * the listener.
     */
    fun handlePackageClick(packageId: Int) {
        val pkg = RealmProvider.getCachedPackageRealm(AppServices)
                  .where(Package::class.java)
                  .equalTo("id", packageId)
                  .findFirst()
        if (pkg != null) {
            if (InstallInfo.packageStateOf(pkg) == PackageState.Available) {
                PackageSyncManager.selectPackage(packageId)
            } else if (InstallInfo.packageStateOf(pkg) == PackageState.Selected &&
                       InstallInfo.downloadStateOf(pkg) == DownloadState.Errored &&
                       pkg.errorMessage == null
            ) {
                // Errored without a stored error message: select again.
                PackageSyncManager.selectPackage(packageId)
            } else if (InstallInfo.packageStateOf(pkg) == PackageState.Selected &&
                       InstallInfo.downloadStateOf(pkg) == DownloadState.Errored &&
                       pkg.errorMessage != null
            ) {
                // Errored with a stored error message: resume with an update.
                PackageSyncManager.updatePackage(packageId)
            } else if (InstallInfo.packageStateOf(pkg) == PackageState.Selected && editMode) {
                // Reached only for a selected, non-errored package in edit mode.
                PackageSyncManager.removePackage(packageId)
            } else if (InstallInfo.packageStateOf(pkg) == PackageState.Selected && pkg.errorMessage == null) {
                // Reached only outside edit mode when a selected, non-errored package has no
                // error message.
                listener.onPackageSelected(pkg.id)
            }
        }
    }


    /**
     * Disposes every progress subscription taken by bound rows; rows bound afterwards can still
     * add new ones.
     */
    fun clearSubscriptions() {
        progressSubscriptions.clear()
    }

    override fun getItemCount(): Int {
        return packages?.size ?: 0
    }

    var isEditMode: Boolean
        get() = editMode
        set(editMode) {
            this.editMode = editMode
            // Every row is rebound, since holders receive the edit mode flag at bind time.
            notifyDataSetChanged()
        }

    fun setPackages(packages: List<Package>?) {
        this.packages = packages
        // The old rows' progress subscriptions are dropped before refreshing.
        clearSubscriptions()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PackageViewHolder) {
            // A null list or null entry leaves the holder unbound.
            packages?.get(position)?.let {
                holder.bind(it, editMode, progressSubscriptions)
                // Only the id is captured, so a click looks the package up afresh instead of
                // holding the row's object.
                val packageId = it.id
                holder.itemView.setOnClickListener { handlePackageClick(packageId) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every view type gets a PackageUpdateHolder; onBindViewHolder binds it only if it is a
        // PackageViewHolder.
        return PackageUpdateHolder(parent, displayDateFormat)
    }
}
