/*
 * Binds a package row that, on top of what PackageViewHolder.bind shows, can show an update panel
 * with the date the package data is from. Each bind first hides the panel, lets the base class
 * bind the row, and then decides from the base class's progress layout and the package state
 * whether to show it. A tap on the panel asks PackageSyncManager to update the package, but only
 * when the package is outdated.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.common.inflateView
import app.packages.InstallInfo
import app.packages.PackageState
import com.raltaren.android.model.isOutdated
import app.sync.PackageSyncManager
import com.raltaren.android.R
import com.raltaren.android.model.Package
import io.reactivex.disposables.CompositeDisposable
import java.text.DateFormat

/**
 * displayDateFormat turns the package's updatedDate into the text of the data_from string.
 */
class PackageUpdateHolder(parent: ViewGroup, private val displayDateFormat: DateFormat) : PackageViewHolder(parent.inflateView(R.layout.packages_row)) {
    private val updateLayout: View = this.itemView.findViewById<View>(R.id.update_layout)

    private val updateText: TextView = this.itemView.findViewById<TextView>(R.id.update_text_view)
    private val updateDetailsText: TextView = this.itemView.findViewById<TextView>(R.id.update_details_text_view)

    override fun bind(pack: Package, editMode: Boolean, compositeDisposable: CompositeDisposable) {
        // The panel is hidden before super.bind, so a recycled holder never keeps the panel from
        // an earlier package; super.bind sets progressLayout, which the check below reads.
        this.updateLayout.visibility = View.GONE
        super.bind(pack, editMode, compositeDisposable)

        // The panel shows only when no progress is visible, the package is Selected with no error,
        // and edit mode is off.
        if (this.progressLayout.visibility == View.GONE && InstallInfo.packageStateOf(pack) == PackageState.Selected && pack.errorMessage == null && !editMode) {
            this.updateLayout.visibility = View.VISIBLE
            val updatedDate = pack.updatedDate
            // If the package has no updated date, the details text is not set.
            if (updatedDate != null) {
                this.updateDetailsText.text = this.itemView.context.resources.getString(R.string.data_from, this.displayDateFormat.format(updatedDate))
            }

            // The icon is hidden while the panel is shown.
            this.iconView.visibility = View.GONE
            // INVISIBLE keeps the update text's space, so the panel keeps the same layout whether
            // or not the package is outdated.
            this.updateText.visibility = if (pack.isOutdated) View.VISIBLE else View.INVISIBLE

            if (pack.isOutdated) {
                this.updateLayout.isClickable = true

                // The id is read now, so the click updates the package bound to this row at this
                // point.
                val packageId = pack.id
                this.updateLayout.setOnClickListener { PackageSyncManager.updatePackage(packageId) }
            } else {
                this.updateLayout.isClickable = false
            }
        }
    }
}
