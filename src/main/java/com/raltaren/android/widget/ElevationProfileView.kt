/*
 * Shows a trail's elevation profile in a LineChart that fills the view. Setting trailId submits a
 * TrailProfileLoader to a single-thread executor. Its callback stores the points, trail center and
 * length, then posts a chart rebuild to the UI thread. updateChart builds the filled elevation
 * line once per profile, shading it with a horizontal gradient of per-point grade colors. On each
 * call it adds a one-point dataset marking the profile point nearest currentLocation, then
 * configures both axes. Subclasses can override the colors and which side carries the elevation
 * axis.
 */
package com.raltaren.android.widget

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.location.Location
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.components.YAxis.AxisDependency
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.raltaren.android.R
import com.raltaren.android.AppPreferences
import app.map.toAndroidLocation
import units.FormatStyle
import units.MeasurementFormatter
import units.MeasurementSystem
import units.MeasurementType
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

open class ElevationProfileView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs),
        OnChartValueSelectedListener {
    val chartView = LineChart(context)
    /**
     * updateChart does nothing while this is null; when non-null it is assumed to hold at least
     * one point, because getLocations reads the last one with !!.
     */
    var profilePoints: List<ProfileEntry>? = null
    var trailCenter: Location? = null
    /**
     * Used as a radius around trailCenter in getNearestPoint; it is assigned together with
     * trailCenter, so it is non-null whenever the center is.
     */
    var trailLength: Int? = null
    /**
     * Cached between calls; updateChart builds it only when null, so the trailId callback clears
     * it to force a rebuild for a new profile.
     */
    var elevationDataset: LineDataSet? = null
    /**
     * One worker thread, so profile loads run one at a time in the order they were submitted.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    var trailId: Int? = null
        set(value) {
            // Only a changed, non-null id starts a load; setting null or the current id keeps the
            // profile already shown.
            if (value != field && value != null) {
                field = value
                val task = TrailProfileLoader(value, object : ProfileListener {
                    override fun onProfileReady(profilePoints: List<ProfileEntry>, center: Location, length: Int) {
                        // The three fields are assigned before anything is posted. If the context
                        // is not an Activity, nothing is posted and the chart stays stale until
                        // currentLocation is set again.
                        this@ElevationProfileView.profilePoints = profilePoints
                        this@ElevationProfileView.trailCenter = center
                        this@ElevationProfileView.trailLength = length
                        // The last profile's dataset is dropped first, on the UI thread that builds
                        // it, so updateChart builds one from these points.
                        (context as? Activity)?.runOnUiThread { elevationDataset = null }
                        (context as? Activity)?.runOnUiThread { updateChart() }
                    }
                })
                executor.submit(task)
            }
        }

    var currentLocation: Location? = null
        set(value) {
            // Every assignment rebuilds the chart data, even with an equal location; before a
            // profile has loaded, updateChart returns at once.
            field = value
            updateChart()
        }

    var scrubListener: ProfileMarker?
        get() = null
        set(value) {}

    init {
        addView(chartView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    override fun onValueSelected(e: Entry?, h: Highlight?) {
        val isProfileEntry = e is ProfileEntry
    }

    override fun onNothingSelected() {
    }

    /**
     * The elevation axis goes on the elevationAxisDependency side and the other Y axis is
     * disabled. This must run after elevationDataset is set, since its range is read with !!.
     */
    open fun updateAxes() {
        val elevationAxis =
                if (elevationAxisDependency == AxisDependency.LEFT) chartView.axisLeft else chartView.axisRight
        val distanceAxis =
                if (elevationAxisDependency == AxisDependency.LEFT) chartView.axisRight else chartView.axisLeft

        //elevation config
        elevationAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART)
        elevationAxis.textColor = textColor
        elevationAxis.setLabelCount(4, false)
        elevationAxis.enableGridDashedLine(10f, 10f, 0f)
        elevationAxis.axisLineColor = axisColor
        distanceAxis.isEnabled = false

        elevationAxis.valueFormatter = ElevationAxisFormatter()

        // A span of 60 or less gets a fixed window from yMin - 5 to yMin + 60: yMin 100 and yMax
        // 130 give an axis from 95 to 160, so small variations are not stretched to full height.
        if (elevationDataset!!.yMax - elevationDataset!!.yMin <= 60) {
            elevationAxis.axisMaximum = elevationDataset!!.yMin + 60
            elevationAxis.axisMinimum = elevationDataset!!.yMin - 5
        }

        // The last point's running distance is the full profile length, or 0 with no points.
        // getLocations makes the same assumption.
        val maxDistance = profilePoints?.lastOrNull()?.profilePoint?.dist ?: 0f

        //distance axis config
        chartView.xAxis.valueFormatter = DistanceAxisFormatter(maxDistance)
        chartView.xAxis.position = XAxis.XAxisPosition.BOTTOM_INSIDE
        chartView.xAxis.textColor = textColor
        chartView.xAxis.setDrawGridLines(false)

        //other settings
        chartView.legend.isEnabled = false
        chartView.description?.text = ""
        chartView.axisLeft.setSpaceTop(0.15f)
        chartView.axisLeft.setSpaceBottom(0.15f)
        chartView.axisRight.setSpaceTop(0.15f)
        chartView.axisRight.setSpaceBottom(0.15f)
        chartView.setExtraOffsets(0f, 3f, 0f, 1f)
    }

    /**
     * Both datasets use elevationAxisDependency, so they share one Y scale.
     */
    fun updateChart() {
        val entries = profilePoints ?: return

        if (elevationDataset == null) {
            //Dataset to hold profile
            val dataset = LineDataSet(entries, null)
            dataset.axisDependency = elevationAxisDependency
            dataset.color = lineColor
            dataset.lineWidth = 1f
            dataset.circleRadius = 0f
            dataset.setDrawValues(false)
            dataset.setDrawCircles(false)
            dataset.setDrawFilled(true)
            dataset.setDrawCircleHole(false)
            dataset.fillAlpha = 70
            dataset.setDrawHighlightIndicators(false)
            dataset.highLightColor = Color.WHITE
            dataset.highlightLineWidth = 1f

            setElevationFill(dataset)
            elevationDataset = dataset
        }

        val datasets = mutableListOf<LineDataSet>()
        datasets += elevationDataset!!

        // The nearest-point marker is rebuilt on every call, because it depends on
        // currentLocation.
        createNearestPointDataset()?.let { datasets += it }

        //add the dataset to the chart data
        val data = LineData(datasets.toList())
        data.setValueTextColor(textColor)
        data.setValueTextSize(9f)

        // The data is assigned before updateAxes and notifyDataSetChanged, so the axis setup and
        // range recalculation see the new datasets; invalidate then redraws.
        chartView.data = data
        updateAxes()
        chartView.setOnChartValueSelectedListener(this)
        chartView.notifyDataSetChanged()
        chartView.invalidate()
        this.requestLayout()
    }

    /**
     * A single-entry dataset with zero line width, drawn as a circle of radius 6 with its value
     * shown. It returns null when getNearestEntry finds no point.
     */
    fun createNearestPointDataset(): LineDataSet? {
        val entry = getNearestEntry()
        if (entry != null) {
            val dataset = LineDataSet(mutableListOf(entry), null)
            dataset.axisDependency = elevationAxisDependency
            dataset.lineWidth = 0f
            dataset.setDrawCircleHole(true)
            dataset.circleRadius = 6f
            dataset.setCircleColors(listOf(lineColor))
            dataset.setDrawFilled(false)
            dataset.setDrawValues(true)
            dataset.setDrawHighlightIndicators(false)
            dataset.highLightColor = Color.WHITE
            dataset.highlightLineWidth = 1f
            return dataset
        }
        return null
    }

    /**
     * Each of these open getters reads its color resource on every access, and updateAxes and
     * updateChart read them during a rebuild.
     */
    open val textColor
        get() = ContextCompat.getColor(context, R.color.elev_profile_text)

    open val axisColor
        get() = ContextCompat.getColor(context, R.color.elev_profile_axis)

    open val lineColor
        get() = ContextCompat.getColor(context, R.color.elev_profile_line)

    open val fillColor
        get() = ContextCompat.getColor(context, R.color.elev_profile_fill)

    /**
     * LEFT by default; a subclass returning RIGHT moves the elevation axis, both datasets and the
     * disabled distance axis to the other sides.
     */
    open val elevationAxisDependency: AxisDependency
        get() = AxisDependency.LEFT

    /**
     * The PaintDrawable's shader factory builds the gradient at the drawable's actual size. The
     * colors and stops come from the same point list, so their arrays line up.
     */
    fun setElevationFill(dataset: LineDataSet) {
        val shaderFactory = GradientShaderFactory(getColors(), getLocations())
        val mask = PaintDrawable()
        mask.shape = RectShape()
        mask.setShaderFactory(shaderFactory)
        dataset.fillDrawable = mask
    }

    /**
     * Builds a fresh Entry whose x is the nearest point's cumulative distance and whose y is its
     * elevation.
     */
    fun getNearestEntry(): Entry? {
        val nearestPoint = getNearestPoint()
        if (nearestPoint != null) {
            return Entry(nearestPoint.value.profilePoint.dist, nearestPoint.value.profilePoint.elevation)
        }
        return null
    }

    /**
     * A point is searched for only when the location is known and points exist. With a trail
     * center, the location must also lie within trailLength of that center.
     */
    fun getNearestPoint(): IndexedValue<ProfileEntry>? {
        val currentLocation = this.currentLocation
        val trailCenter = this.trailCenter

        if (currentLocation != null && !profilePoints.isNullOrEmpty() && (trailCenter == null || currentLocation.distanceTo(
                    trailCenter
                ) <= trailLength!!)
        ) {
            // This sorts every point by distance to the location on each call, then keeps the
            // closest. Location.distanceTo measures in meters, so a closest point 150 m away is
            // returned and one 250 m away gives null. The index is the point's position in
            // profilePoints.
            return profilePoints!!
                .withIndex()
                .sortedWith(NearestPointComparator(currentLocation))
                .first()
                .let {
                    if (currentLocation.distanceTo(it.value.profilePoint.toAndroidLocation()) < 200) it else null
                }
        }

        return null
    }

    /**
     * Each gradient stop is distance / last point's distance. With a last distance of 4.0, a
     * point at 1.0 gives 0.25. getColors maps the same list, so both arrays have equal length.
     */
    fun getLocations(): FloatArray {
        val locations = mutableListOf<Float>()
        // An empty list throws here. If the last distance is 0, every stop divides by zero and
        // becomes NaN.
        val profileLength = profilePoints!!.lastOrNull()!!.profilePoint.dist

        for (point in profilePoints!!) {
            locations.add(point.profilePoint.dist / profileLength)
        }

        return locations.toFloatArray()
    }

    /**
     * One color per point, in the same order as getLocations, by way of colorFor.
     */
    fun getColors(): IntArray {
        return profilePoints!!.map { it.profilePoint.colorFor() }.toIntArray()
    }

    /**
     * The gradient runs left to right across the drawable's width, with each stop placed at its
     * fraction of that width; REPEAT tiles the colors beyond either end.
     */
    class GradientShaderFactory(private val colors: IntArray, private val locations: FloatArray) :
        ShapeDrawable.ShaderFactory() {
        override fun resize(width: Int, height: Int): Shader {
            return LinearGradient(0f, 0f, width.toFloat(), 0f, colors, locations, Shader.TileMode.REPEAT)
        }
    }

    /**
     * maxDistance is the last point's cumulative distance, or 0 when there are no points.
     */
    class DistanceAxisFormatter(private val maxDistance: Float) : IAxisValueFormatter {
        private val formatter: MeasurementFormatter = MeasurementFormatter(
            MeasurementType.Distance, AppPreferences.measurementSystem, FormatStyle.Short,
            emptyList()
        )

        override fun getFormattedValue(value: Float, axis: AxisBase?): String {
            var output = ""

            // The label is left blank at 0 and above 95% of maxDistance: with a max of 10, values
            // above 9.5 get no label.
            if (value != 0f && !(value / maxDistance > .95)) {
                output = formatter.formatValue(value.toDouble(), true, 0, 2)
            }

            return output
        }
    }

    class ElevationAxisFormatter : IAxisValueFormatter {
        private val formatter: MeasurementFormatter = MeasurementFormatter(
            MeasurementType.Elevation, AppPreferences.measurementSystem, FormatStyle.Short,
            emptyList()
        )

        override fun getFormattedValue(value: Float, axis: AxisBase?): String {
            // The value is converted to the user's measurement system, then rounded to the nearest
            // 20 for metric or 100 otherwise. For metric, 1234 / 20 = 61.7 rounds to 62 and shows
            // as 1240; otherwise, 1234 / 100 rounds to 12 and shows as 1200.
            val interval = if (AppPreferences.measurementSystem == MeasurementSystem.Metric) 20 else 100
            val roundedToNearest = interval * Math.round(
                MeasurementType.Elevation.convert(
                    value.toDouble(), AppPreferences.measurementSystem
                ) / interval
            )
            return formatter.formatInteger(roundedToNearest.toInt(), false, 0, 0)
        }
    }

    /**
     * Orders points by their distance from location. Equal distances compare as 0, and sortedWith
     * is stable, so the earlier index wins a tie.
     */
    class NearestPointComparator(val location: Location) : Comparator<IndexedValue<ProfileEntry>> {
        override fun compare(p0: IndexedValue<ProfileEntry>, p1: IndexedValue<ProfileEntry>): Int {
            return location.distanceTo(p0.value.profilePoint.toAndroidLocation()).compareTo(
                location.distanceTo(
                    p1.value.profilePoint.toAndroidLocation()
                )
            )
        }
    }
}
