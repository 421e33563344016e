// Stand-in for MPAndroidChart 3.0.x written for this project: a point, in pixels.
package com.github.mikephil.charting.utils

class MPPointF(@JvmField var x: Float, @JvmField var y: Float)
