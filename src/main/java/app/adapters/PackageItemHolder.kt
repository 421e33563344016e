/*
 * Extends the package row holder, and runs the base bind first. A package in the Selected state
 * then gets a compact gray title and no detail text. It also gets a check or red info icon
 * depending on its download state, and an update button when it is outdated. Other states restore
 * the white title and hide the button. The button reports the package id through the handler given
 * at construction.
 */
package app.adapters

import io.reactivex.disposables.CompositeDisposable
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.raltaren.android.R
import com.raltaren.android.model.Package
import com.raltaren.android.model.isOutdated

import app.common.inflateView

import app.packages.DownloadState
import app.packages.InstallInfo
import app.packages.PackageState

class PackageItemHolder(parent: ViewGroup, private val updateClickHandler: (id: Int) -> Unit) :
    PackageViewHolder(parent.inflateView(R.layout.packages_home_item))
{
    val topSeparator: View = itemView.findViewById(R.id.top_separator)
    private val updateButton: View = itemView.findViewById(R.id.update_button)

    override fun bind(p: Package, editMode: Boolean, compositeDisposable: CompositeDisposable)
    {
        // The base bind runs first, so the styling set below replaces whatever it set for these
        // views.
        super.bind(p, editMode, compositeDisposable)

        if (InstallInfo.packageStateOf(p) == PackageState.Selected)
        {
            detailText.visibility = View.GONE
            val padding = itemView.context.resources.getDimension(R.dimen.unit3).toInt()
            // Top padding is half the unit3 dimension and bottom padding is the full amount. For
            // example, 25 px gives 12 px above (integer division) and 25 px below.
            titleText.setPadding(0, padding / 2, 0, padding)
            titleText.setTextColor(ContextCompat.getColor(itemView.context, R.color.gray4))

            if (InstallInfo.downloadStateOf(p) == DownloadState.Errored)
            {
                iconView.setImageResource(R.drawable.ic_info_with_inset_18x18)
                iconView.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(itemView.context, R.color.appRed))
                iconView.visibility = View.VISIBLE
            }
            else
            {
                iconView.setImageResource(R.drawable.ic_check_18x18)
            }

            if (p.isOutdated)
            {
                updateButton.visibility = View.VISIBLE
                updateButton.setOnClickListener { updateClickHandler(p.id) }
            }
            else
            {
                updateButton.visibility = View.GONE
            }
        }
        else
        {
            // Restores title padding, color and detail visibility, because a recycled holder may
            // last have shown a Selected package.
            detailText.visibility = View.VISIBLE
            titleText.setPadding(0, 0, 0, 0)
            titleText.setTextColor(ContextCompat.getColor(itemView.context, R.color.white))
            updateButton.visibility = View.GONE
        }
    }
}
