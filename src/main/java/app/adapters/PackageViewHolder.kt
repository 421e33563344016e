package app.adapters

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.common.formatNumber
import app.sync.PackageSyncManager
import cb.a_2
import com.raltaren.android.R
import com.raltaren.android.model.Package
import db.b_2
import db.c_2
import install.DownloadState
import install.InstallInfo
import install.PackageState

/**
 * Subclasses must inflate a layout containing all of these view ids.
 */
abstract class PackageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
  val titleText: TextView = itemView.findViewById(R.id.title_text_view)
  val detailText: TextView = itemView.findViewById(R.id.detail_text_view)
  val iconView: ImageView = itemView.findViewById(R.id.icon_image_view)
  val progressLayout: ViewGroup = itemView.findViewById(R.id.progress_layout)
  val progressText: TextView = itemView.findViewById(R.id.progress_text_view)

  /**
   * Progress subscription from the last bind, kept so a later bind can drop it from the shared
   * composite.
   */
  private var disposable: c_2? = null

  open fun bind(p: Package, isRouteDownload: Boolean, compositeDisposable: b_2) {
    var oldDisposable = disposable
    // A recycled holder may still hold a subscription made for an earlier package.
    if(oldDisposable != null && oldDisposable.d()) {
      compositeDisposable.b(oldDisposable)
    }

    titleText.text = p.title
    val downloadState = InstallInfo.downloadState(p)
    detailText.text = if(downloadState == DownloadState.Errored && downloadState != null)
      itemView.context.getString(R.string.download_error)
    else
      itemView.context.resources.getString(R.string.num_routes, formatNumber(p.getNumCommentsValue()))

    // Progress shows only when a sync task exists and the package is downloading.
    val task = PackageSyncManager.findTaskForPackage(p.id)
    if(task != null && InstallInfo.isDownloading(p)) {
      progressLayout.visibility = View.VISIBLE
      iconView.visibility = View.GONE
      // Cleared so a previous package's percentage is not shown before the first update.
      progressText.text = null

      oldDisposable = task.progressFlow
        .p(a_2.c())
        .x { progress ->
          val intProgress = Math.round(progress * 100)
          progressText.text = itemView.context.getString(R.string.percent_progress, intProgress)
        }
      // Added to the shared composite so it ends together with the other subscriptions.
      compositeDisposable.c(oldDisposable)
      disposable = oldDisposable
    } else {
      progressLayout.visibility = View.GONE
      iconView.visibility = View.VISIBLE
      if(InstallInfo.packageState(p) == PackageState.Selected) {
        if(isRouteDownload) {
          iconView.setImageResource(2131230912)
          // Tint is reset in every branch because a recycled holder may keep the red error tint.
          iconView.imageTintList = null
        } else if(InstallInfo.downloadState(p) == DownloadState.Errored) {
          iconView.setImageResource(2131231031)
          iconView.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(itemView.context, R.color.appRed))
        } else {
          iconView.setImageResource(2131231077)
          iconView.imageTintList = null
        }
      } else {
        iconView.setImageResource(2131230923)
        iconView.imageTintList = null
      }
    }
  }
}
