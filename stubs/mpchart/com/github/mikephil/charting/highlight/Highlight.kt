// Stand-in for MPAndroidChart 3.0.x written for this project: the selected value of a chart.
package com.github.mikephil.charting.highlight

class Highlight(val x: Float, val y: Float, val dataSetIndex: Int)
