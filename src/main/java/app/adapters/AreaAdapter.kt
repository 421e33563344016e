/*
 * Binds a list of areas to rows, one AreaViewHolder per area, showing the title, the route count,
 * the ancestor chain and a separator. Taps go to AreaClickListener with the area id and, for
 * installable areas, their package id. setAreas replaces the whole list and redraws every row.
 */
package app.adapters

import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.common.formatNumber
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.raltaren.android.R
import com.raltaren.android.model.AreaRepresentable
import com.raltaren.android.model.InstallableModel
import com.raltaren.android.model.ancestors
import logging.Logger

/**
 * Shows a list of areas
 */
class AreaAdapter(private val listener: AreaClickListener, areas: List<AreaRepresentable>) : RecyclerView.Adapter<AreaViewHolder>() {
  /**
   * Only ever replaced as a whole by setAreas, never changed in place.
   */
  private var areas: List<AreaRepresentable> = areas

  init { setHasStableIds(true) }

  override fun getItemCount() = areas.size

  /**
   * Ids come from the area id, which is what setHasStableIds relies on, so the same area keeps its
   * item id across setAreas calls.
   */
  override fun getItemId(position: Int) = areas[position].id.toLong()

  override fun onBindViewHolder(holder: AreaViewHolder, position: Int) {
    val area = areas[position]

    holder.titleText.text = area.title
    holder.detailText.text = holder.itemView.context.resources.getQuantityString(R.plurals.download_routes, area.numRoutes, formatNumber(area.numRoutes))

    holder.chainView.titles = area.ancestors.map { it.title }
    // Hidden only on the last row; with 3 areas, rows 0 and 1 show it and row 2 does not.
    holder.separator.isVisible = position != areas.size - 1

    val areaId = area.id
    // Null when the area is not an InstallableModel or has no package reference.
    val packageId = (area as? InstallableModel)?.packageRef?.id
    holder.itemView.setOnClickListener { listener.onAreaClick(areaId, packageId) }
  }

  override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): AreaViewHolder {
    return AreaViewHolder(viewGroup)
  }

  fun setAreas(areas: List<Any>) {
    // Only the first non-AreaRepresentable item is logged and reported, but every such item is
    // then dropped from the list.
    areas.firstOrNull { it !is AreaRepresentable }?.let {
      val message = "AreaAdapter expects AreaRepresentables but found a ${it.javaClass.name}"
      Logger.debug(message)
      FirebaseCrashlytics.getInstance().recordException(Exception(message))
    }
    this.areas = areas.filterIsInstance<AreaRepresentable>()
    notifyDataSetChanged()
  }
}
