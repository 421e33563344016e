/*
 * Abstract elevation profile view whose axis update also sets the chart's minimum offset to zero.
 */
package com.raltaren.android.widget

import android.content.Context
import android.util.AttributeSet

abstract class BaseElevationChartView : ElevationProfileView {

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  override fun updateAxes() {
    super.updateAxes()
    chartView.setMinOffset(0f)
  }

}
