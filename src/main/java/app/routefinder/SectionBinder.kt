package app.routefinder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.elvevik.GradeTables
import com.raltaren.android.R
import com.raltaren.android.widget.RouteFinderRemoveFilterStarsButton
import com.raltaren.android.widget.RouteFinderRemoveFilterTextButton

/**
 * Fills a RouteFinderView's bar with one removable chip per active filter. Tapping a chip asks the
 * view to drop that filter: onSortRemoved for the sort, onTypeRemoved for type and grades, onMinStarsRemoved for
 * the minimum stars, onPitchesRemoved for the pitches and onGroupByAreaRemoved for the grouping by area.
 */
object SectionBinder {

    fun bind(view: RouteFinderView, filter: RouteFinderOptions?) {
        val layout = view.filterButtonsLayout ?: return
        layout.removeAllViews()
        val context = view.getContext() ?: return
        if (filter == null) return

        // Stars is the default sort, so it gets no chip.
        val sortType = filter.sortType
        if (sortType != null && sortType != SortOrder.Stars) {
            addChip(layout, textChip(context, sortType.getLabel(context))) { view.onSortRemoved() }
        }

        filter.type?.let { type ->
            val name = type.getDisplayName(context)
            val start = GradeTables.labelFor(filter.minRating)
            val end = GradeTables.labelFor(filter.maxRating)
            val text = if (start != null && end != null)
                context.getString(R.string.routefinder_type_title_template, name, start, end)
            else
                name
            addChip(layout, textChip(context, text)) { view.onTypeRemoved() }
        }

        if (filter.minStars > 0) {
            val chip = RouteFinderRemoveFilterStarsButton(context)
            chip.rating = filter.minStars
            addChip(layout, chip) { view.onMinStarsRemoved() }
        }

        // Read as buildQuery reads them: a minimum of 1 filters nothing, and a maximum below the
        // minimum is dropped.
        if (filter.minPitches > 1 || filter.maxPitches > 0) {
            val min = maxOf(filter.minPitches, 1)
            val max = filter.maxPitches
            val value = when {
                max == 0 || min > max -> context.getString(R.string.routefinder_pitches_min_title_template, min)
                min == max -> min.toString()
                else -> context.getString(R.string.routefinder_pitches_range_title_template, min, max)
            }
            addChip(layout, textChip(context, "${context.getString(R.string.routefinder_pitches)} $value")) { view.onPitchesRemoved() }
        }

        if (filter.groupByArea) {
            addChip(layout, textChip(context, context.getString(R.string.routefinder_group_by_area))) { view.onGroupByAreaRemoved() }
        }
    }

    private fun textChip(context: Context, text: String): View =
        RouteFinderRemoveFilterTextButton(context).also { it.text = text }

    private fun addChip(layout: LinearLayout, chip: View, onRemove: () -> Unit) {
        chip.setOnClickListener { onRemove() }
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.rightMargin = layout.context.resources.getDimension(R.dimen.unit).toInt()
        layout.addView(chip, params)
    }
}
