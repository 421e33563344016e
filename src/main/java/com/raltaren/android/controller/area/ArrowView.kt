/*
 * Draws a white, anti-aliased, 2dp stroked curve from near the lower-left corner up to near the
 * top-right corner, capped with two short curved strokes that form an arrowhead. The path is
 * rebuilt from the current width and height on every draw.
 */
package com.raltaren.android.controller.area

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.raltaren.android.R

import app.common.dpToPx

class ArrowView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private val paint = Paint()
    private val arrowTipOffset = 16.dpToPx().toFloat()
    private val arrowTipLength = 8.dpToPx().toFloat()
    private val path = Path()

    init {
        paint.apply {
            strokeWidth = 2.dpToPx().toFloat()
            color = ContextCompat.getColor(context, R.color.white)
            style = Paint.Style.STROKE
            flags = Paint.ANTI_ALIAS_FLAG
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        with(path) {
            // Clears the previous draw's segments; without it each draw would add another set of
            // curves to the path.
            reset()
            // Views more than twice as wide as tall push the control point below the bottom by a
            // third of the height, e.g. 300x100 gives 33.
            val tipAdjustment = if (width > height * 2) height / 3 else 0
            // The control point shifts left by a quarter of the width unless the view is more than
            // three times as wide as tall.
            val horizontalMove: Float = if (width > height * 3) 0f else -width / 4f
            moveTo(0f, height - arrowTipOffset)
            quadTo(width + horizontalMove, height + tipAdjustment.toFloat(), width - arrowTipLength, 0f)

            // Arrow tip 1
            moveTo(width - arrowTipLength - 1f, 0f)
            quadTo(width - arrowTipLength / 4f, arrowTipOffset / 2f, width - arrowTipLength / 2f, arrowTipOffset)

            // Arrow tip 2
            moveTo(width - arrowTipLength + 1f, 0f)
            quadTo(width - arrowTipLength * 1.5f, arrowTipOffset / 2f, width - arrowTipLength * 3f, arrowTipOffset)
        }
        canvas.drawPath(path, paint)
    }
}
