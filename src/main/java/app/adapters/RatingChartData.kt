package app.adapters

import com.github.mikephil.charting.data.BarDataSet

/**
 * Bundles barData with ranges, a list of integer pairs.
 */
data class RatingChartData (
    public val barData: BarDataSet,
    public val ranges: List<Pair<Int, Int>>
)
