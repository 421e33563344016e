package app.adapters

import a4.a_2

/**
 * Bundles barData with ranges, a list of integer pairs.
 */
data class RatingChartData (
    public val barData: a_2,
    public val ranges: List<Pair<Int, Int>>
)
