/*
 * Draws a button's text and compound drawables shifted right by half of the horizontal space they
 * leave unused, so the group sits centred between the paddings.
 */
package com.raltaren.android.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.Button
import kotlin.math.max

class CenteredButton: Button {

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        initialize()
    }

    fun initialize() {

    }

    override fun onDraw(canvas: Canvas) {
        val totalWidth = width - paddingLeft - paddingRight
        val textLayout = layout
        var textWidth = 0f
        textLayout?.run {
            for (i in 0 until lineCount) textWidth = max(textWidth, getLineRight(i))
        }
        val drawables = compoundDrawables.filterNotNull()
        val iconWidth = drawables.map { drawable -> drawable.intrinsicWidth }.fold(0) { acc, i -> acc + i }
        // Drawable padding counts once per drawable, and only when both the text and the icons
        // have width.
        val iconPadding = if (textWidth <= 0f || iconWidth <= 0) 0 else compoundDrawablePadding * drawables.size

        val gap = totalWidth - (textWidth+iconWidth+iconPadding)
        // Example: 200 wide with no padding, text 100, one 24-wide icon and padding 8 give a gap
        // of 68 and a shift of 34.
        val moveX = gap / 2

        canvas.apply {
            save()
            translate(moveX, 0f)
            super.onDraw(this)
            restore()
        }
    }
}
