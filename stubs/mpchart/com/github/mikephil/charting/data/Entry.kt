// Stand-in for MPAndroidChart 3.0.x written for this project: one value of a chart.
package com.github.mikephil.charting.data

open class Entry(var x: Float, var y: Float)

open class BarEntry(x: Float, y: Float) : Entry(x, y)
