package com.raltaren.android.model

import org.json.JSONArray

/**
 * Decodes pointsData, the trail's "points" JSON: an array of [x, y, elevation, dist, grade,
 * gradeIndex] arrays (grade and gradeIndex may be null or missing; dist is the distance from the
 * point before). Points at the same x and y as the point kept before them are dropped, and their
 * dist is carried into the next kept point, so the total distance stays the same. No data gives an
 * empty list.
 */
fun Trail.thinPoints(): List<Point> {
    val json = pointsData?.let { String(it) }?.takeIf { it.isNotBlank() } ?: return listOf()
    val array = JSONArray(json)
    val points = ArrayList<Point>(array.length())
    var carried = 0f
    for (i in 0 until array.length()) {
        val p = array.getJSONArray(i)
        val x = p.getInt(0)
        val y = p.getInt(1)
        val dist = p.optDouble(3, 0.0).toFloat() + carried
        val last = points.lastOrNull()
        if (last != null && last.x == x && last.y == y) {
            carried = dist
            continue
        }
        carried = 0f
        val grade = if (p.isNull(4)) null else p.getDouble(4).toFloat()
        val gradeIndex = if (p.isNull(5)) null else p.getInt(5)
        points.add(Point(x, y, p.optDouble(2, 0.0).toFloat(), dist, grade, gradeIndex))
    }
    return points
}
