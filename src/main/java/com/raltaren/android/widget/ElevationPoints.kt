/*
 * Turns a trail's thinned points into profile points with a running distance, and picks each
 * point's fill color from a fixed table of twenty colors by its grade index.
 */
package com.raltaren.android.widget

import android.graphics.Color
import com.raltaren.android.model.Trail
import com.raltaren.android.model.thinPoints

/**
 * Indexed directly by gradeIndex, so valid indexes are 0 to 19; any other index makes colorFor
 * throw ArrayIndexOutOfBoundsException.
 */
private val elevationColors = arrayOf(
        Color.parseColor("#c8008000"),
        Color.parseColor("#c80d8000"),
        Color.parseColor("#c81a8000"),
        Color.parseColor("#c8288000"),
        Color.parseColor("#c8358000"),
        Color.parseColor("#c8438000"),
        Color.parseColor("#c8508000"),
        Color.parseColor("#c85E8000"),
        Color.parseColor("#c86b8000"),
        Color.parseColor("#c8798000"),

        Color.parseColor("#c8807900"),
        Color.parseColor("#c8806B00"),
        Color.parseColor("#c8805e00"),
        Color.parseColor("#c8805000"),
        Color.parseColor("#c8804300"),
        Color.parseColor("#c8803500"),
        Color.parseColor("#c8802800"),
        Color.parseColor("#c8801a00"),
        Color.parseColor("#c8800d00"),
        Color.parseColor("#c8800000")
)

fun ProfilePoint.colorFor(): Int {
    return elevationColors[gradeIndex]
}

fun Trail.toProfilePoints(): List<ProfilePoint> {
    // The running total makes each ProfilePoint.dist cumulative: thinned point dists of 1, 2 and 1
    // give 1, 3 and 4.
    var distance = 0f
    return thinPoints().map { point ->
        distance += point.dist
        // A null grade or gradeIndex becomes 0, so such a point takes the first color in the
        // table.
        ProfilePoint(
                dist = distance,
                elevation = point.elevation,
                grade = point.grade ?: 0f,
                gradeIndex = point.gradeIndex ?: 0,
                x = point.x,
                y = point.y
        )
    }
}
