/*
 * Base row for a package: bind shows the title, the route count or a download error, and either
 * live percent progress or a state icon. While a package downloads, the holder subscribes to its
 * sync task's progress on the main thread. It keeps that subscription in its own field and in the
 * caller's CompositeDisposable, so a later bind can drop it and the caller can dispose all of them
 * at once. Subclasses may override bind.
 */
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
import io.reactivex.android.schedulers.AndroidSchedulers
import com.raltaren.android.R
import com.raltaren.android.model.Package
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import app.packages.DownloadState
import app.packages.InstallInfo
import app.packages.PackageState

abstract class PackageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
  val titleText: TextView = itemView.findViewById(R.id.title_text_view)
  val detailText: TextView = itemView.findViewById(R.id.detail_text_view)
  val iconView: ImageView = itemView.findViewById(R.id.icon_image_view)
  val progressLayout: ViewGroup = itemView.findViewById(R.id.progress_layout)
  val progressText: TextView = itemView.findViewById(R.id.progress_text_view)

  /**
   * Progress subscription from the most recent bind that started one.
   */
  private var disposable: Disposable? = null

  open fun bind(p: Package, editMode: Boolean, compositeDisposable: CompositeDisposable) {
    var subscription = disposable
    // Removing a disposable from a CompositeDisposable also disposes it, so a recycled row stops
    // receiving the previous package's progress.
    if(subscription != null && !subscription.isDisposed) {
      compositeDisposable.remove(subscription)
    }

    titleText.text = p.title
    val downloadState = InstallInfo.downloadStateOf(p)
    detailText.text = if(downloadState == DownloadState.Errored && downloadState != null)
      itemView.context.getString(R.string.download_error)
    else
      itemView.context.resources.getString(R.string.num_routes, formatNumber(p.numRoutes))

    // Progress shows only when a sync task exists and InstallInfo still reports the package as
    // downloading; otherwise the icon branch runs.
    val task = PackageSyncManager.findTaskForPackage(p.id)
    if(task != null && InstallInfo.isDownloading(p)) {
      progressLayout.visibility = View.VISIBLE
      iconView.visibility = View.GONE
      // Stays blank until the first progress value arrives.
      progressText.text = null

      subscription = task.progressFlow()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { progress ->
          val intProgress = Math.round(progress * 100)
          progressText.text = itemView.context.getString(R.string.percent_progress, intProgress)
        }
      compositeDisposable.add(subscription)
      disposable = subscription
    } else {
      progressLayout.visibility = View.GONE
      iconView.visibility = View.VISIBLE
      // A selected package shows the downloaded icon in edit mode, a red error icon if its
      // download errored, and the selected icon otherwise; an unselected package shows the
      // download icon.
      if(InstallInfo.packageStateOf(p) == PackageState.Selected) {
        if(editMode) {
          iconView.setImageResource(R.drawable.ic_package_downloaded)
          iconView.imageTintList = null
        } else if(InstallInfo.downloadStateOf(p) == DownloadState.Errored) {
          iconView.setImageResource(R.drawable.ic_package_error)
          iconView.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(itemView.context, R.color.appRed))
        } else {
          iconView.setImageResource(R.drawable.ic_package_selected)
          iconView.imageTintList = null
        }
      } else {
        iconView.setImageResource(R.drawable.ic_package_download)
        iconView.imageTintList = null
      }
    }
  }
}
