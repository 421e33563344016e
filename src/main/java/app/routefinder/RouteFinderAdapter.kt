/*
 * Drives an expandable route-type section: the title row sums up the type and grade range, and the
 * body row holds a type spinner, start and end grade wheels and rock style buttons. The adapter
 * keeps the filter state (type, styles, min and max grade) and holds onto the body's views once
 * they are bound, so setRouteType can refill the wheels and buttons when TypeSelectionListener or
 * a rebind calls it. User changes update that state and go out through FilterChangeListener,
 * either via notifyListener or from setRouteType when something differs.
 */
package app.routefinder

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ExpandableSectionAdapter
import app.elvevik.GradeTables
import app.common.inflateView
import com.aigestudio.wheelpicker.WheelPicker
import com.raltaren.android.R

internal class RouteFinderAdapter(
    routeType: RouteType?,
    rockTypes: Set<ClimbingStyle>,
    minGrade: Int,
    maxGrade: Int,
    private val listener: FilterChangeListener
) : ExpandableSectionAdapter() {
    /**
     * Null is read as Rock wherever it is used; only setRouteType changes it.
     */
    var routeType: RouteType? = routeType
        private set
    private var climbStyles: Set<ClimbingStyle> = rockTypes
    /**
     * A grade of 0 means unset: setRouteType then falls back to the type's default start or
     * highest grade.
     */
    private var minGrade = minGrade
    private var maxGrade = maxGrade

    /**
     * These view references stay null until a BodyViewHolder is bound; until then setRouteType
     * still computes and reports state but skips the view updates through safe calls.
     */
    private var startPicker: WheelPicker? = null
    private var endPicker: WheelPicker? = null
    private var typeSpinner: Spinner? = null
    private var rockTypeLayout: View? = null

    init {
        showBottomSeparator = false
    }

    interface FilterChangeListener {
        fun onFilterChanged(type: RouteType, styles: Set<ClimbingStyle>, minGrade: Int, maxGrade: Int)
    }

    inner class BodyViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        parent.inflateView(R.layout.route_finder_type_body_item)
    ) {
        val typeSpinner: Spinner = itemView.findViewById(R.id.type_spinner)
        val startPicker: WheelPicker = itemView.findViewById(R.id.start_wheel_picker)
        val endPicker: WheelPicker = itemView.findViewById(R.id.end_wheel_picker)
        val rockTypeLayout: View = itemView.findViewById(R.id.rock_type_layout)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        when (holder) {
            is ExpandTitleHolder -> {
                holder.titleView.text = holder.itemView.context.getString(R.string.routefinder_type_title)
                // A null routeType gives a null value text; otherwise the type name and the labels
                // of both grades fill the template.
                holder.valueView.text = routeType?.let { type ->
                    val name = type.getDisplayName(holder.itemView.context) ?: ""
                    val start = GradeTables.labelFor(minGrade)
                    val end = GradeTables.labelFor(maxGrade)
                    holder.itemView.context.resources.getString(
                        R.string.routefinder_type_title_template, name, start, end
                    )
                }
            }
            is BodyViewHolder -> {
                // Keeps the newly bound views so that later setRouteType calls update this row;
                // binding again replaces them.
                startPicker = holder.startPicker
                endPicker = holder.endPicker
                typeSpinner = holder.typeSpinner
                rockTypeLayout = holder.rockTypeLayout

                val types = RouteType.values()
                val adapter = ArrayAdapter<String>(
                    holder.itemView.context,
                    R.layout.route_finder_route_type_item,
                    R.id.route_type_text_view,
                    types.map { type -> type.getDisplayName(holder.itemView.context) }
                )
                holder.typeSpinner.adapter = adapter
                // Selects the current type, or Rock when none is set; Rock is one of the values,
                // so the index is never -1.
                holder.typeSpinner.setSelection(types.indexOfFirst { type -> (this.routeType ?: RouteType.Rock) == type })
                holder.typeSpinner.onItemSelectedListener = TypeSelectionListener(types, this)
                // Re-applies the type to fill the wheels and style buttons. If routeType was null,
                // this counts as switching to Rock, so the three default styles are preselected
                // and the listener is told.
                setRouteType(routeType ?: RouteType.Rock)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, rowType: Int): RecyclerView.ViewHolder {
        if (rowType == RowType.Body.code) {
            return BodyViewHolder(parent)
        }
        return super.onCreateViewHolder(parent, rowType)
    }

    /**
     * Reports the current fields as they are and substitutes Rock for a null type.
     */
    fun notifyListener() {
        listener.onFilterChanged(
            routeType ?: RouteType.Rock,
            climbStyles,
            minGrade,
            maxGrade
        )
    }

    /**
     * Only stores the value; nothing is refreshed or reported until setRouteType or notifyListener
     * runs.
     */
    fun setMaxGrade(grade: Int) {
        maxGrade = grade
    }

    fun setMinGrade(grade: Int) {
        minGrade = grade
    }

    private fun onStartGradeSelected(
        adapter: RouteFinderAdapter,
        ratings: List<GradeOption>,
        picker: WheelPicker,
        data: Any?,
        position: Int
    ) {
        // position indexes the same list that was given to the picker as data, so it maps straight
        // to a grade value.
        adapter.minGrade = ratings[position].gradeValue
        adapter.notifyListener()
    }

    private fun onEndGradeSelected(
        adapter: RouteFinderAdapter,
        ratings: List<GradeOption>,
        picker: WheelPicker,
        data: Any?,
        position: Int
    ) {
        adapter.maxGrade = ratings[position].gradeValue
        adapter.notifyListener()
    }

    private fun onStyleClicked(adapter: RouteFinderAdapter, v: View) {
        // The selection is toggled first so that the new state decides whether the style is added
        // or removed. A view whose id matches no ClimbingStyle only changes how it looks and
        // nothing is reported.
        v.isSelected = !v.isSelected
        val style = ClimbingStyle.values().firstOrNull { type -> type.id == v.id }
        if (style != null) {
            // Builds a new set and swaps it in rather than changing the stored set in place.
            val values = adapter.climbStyles.toMutableSet()
            if (v.isSelected) {
                values.add(style)
            } else {
                values.remove(style)
            }
            adapter.climbStyles = values
            adapter.notifyListener()
        }
    }

    /**
     * New values are worked out in locals and compared against the old fields to decide whether to
     * notify, so the fields are written only at the very end.
     */
    fun setRouteType(type: RouteType) {
        //Switching to rock preselects sport, top rope and trad
        val climbStyles = if (type == RouteType.Rock && routeType != RouteType.Rock) {
            setOf(ClimbingStyle.Sport, ClimbingStyle.TR, ClimbingStyle.Trad)
        } else {
            // Staying on Rock, or choosing any other type, keeps the current styles.
            climbStyles
        }

        val ratings = type.gradeOptions

        //Update the grade pickers
        startPicker?.data = ratings
        endPicker?.data = ratings

        // Example: Rock with minGrade 0 starts at the first option whose value is at least
        // getDefaultGrade(). If no option qualifies, the index is -1 and ratings[startIndex] below
        // throws.
        val startIndex = if (minGrade == 0) {
            ratings.indexOfFirst { rating -> rating.gradeValue >= type.getDefaultGrade() }
        } else {
            ratings.indexOfFirst { rating -> rating.gradeValue >= minGrade }
        }

        // With maxGrade 0 the wheel ends at the last option at or below the type's highest grade;
        // otherwise it ends at the last option not above maxGrade.
        val endIndex = if (maxGrade == 0) {
            ratings.indexOfLast { rating -> rating.gradeValue <= type.getHighestGrade() }
        } else {
            ratings.indexOfLast { rating -> rating.gradeValue <= maxGrade }
        }

        // The listeners capture this call's ratings list, so they are replaced on every call to
        // match the data now in the wheels.
        startPicker?.setOnItemSelectedListener(WheelPicker.OnItemSelectedListener { picker, data, position ->
            onStartGradeSelected(this, ratings, picker, data, position)
        })
        endPicker?.setOnItemSelectedListener(WheelPicker.OnItemSelectedListener { picker, data, position ->
            onEndGradeSelected(this, ratings, picker, data, position)
        })

        startPicker?.selectedItemPosition = startIndex
        endPicker?.selectedItemPosition = endIndex

        // The stored grades snap to the chosen options. A minGrade that falls between two options
        // rounds up to the next one, and a maxGrade between two options rounds down.
        val min = ratings[startIndex].gradeValue
        val max = ratings[endIndex].gradeValue


        if (type == RouteType.Rock) {
            rockTypeLayout?.visibility = View.VISIBLE

            ClimbingStyle.values().map { style -> style.id }.forEach { id ->

                val styleButton = rockTypeLayout?.findViewById<View>(id)
                // A button is marked selected only when its id belongs to one of the new styles.
                styleButton?.isSelected = climbStyles.map { style -> style.id }.contains(id)

                styleButton?.setOnClickListener { v -> onStyleClicked(this, v) }
            }


        } else {
            rockTypeLayout?.visibility = View.GONE
        }

        //Notify the listener of the change
        if (type != this@RouteFinderAdapter.routeType ||
                min != minGrade ||
                max != maxGrade ||
                climbStyles.size != this.climbStyles.size) {
            listener.onFilterChanged(
                    type,
                    climbStyles,
                    min,
                    max
            )
        }

        //Update the fields
        minGrade = min
        // Because the fields are written after the callback, a listener that reads routeType
        // during onFilterChanged still sees the old type.
        maxGrade = max
        this.climbStyles = climbStyles
        routeType = type
    }
}
