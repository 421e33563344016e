// Stand-in for WheelPicker (com.aigestudio) written for this project (the library isn't served):
// a vertical wheel showing its data items (their toString()), the selected one in the middle in
// dark text and up to three on each side in grey. Dragging turns the wheel; on release it settles
// on the nearest item and, if that is a new position, tells the OnItemSelectedListener. Setting
// selectedItemPosition in code moves the wheel without telling the listener. Positions outside
// the data are brought to its ends.
package com.aigestudio.wheelpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Draws the data as a vertical wheel: scrollOffset holds the drag distance in pixels since the
 * last settled position, onDraw places each item at its distance from selectedItemPosition plus
 * that offset, and release rounds offset / itemHeight into a new position, whose setter clears the
 * offset. Unlike the library's WheelPicker, this stub ignores the layout attributes its
 * constructors receive and does not fling on release.
 */
class WheelPicker : View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 16 * resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
    }
    private val itemHeight = (paint.textSize * 2).roundToInt()
    private val visibleOnEachSide = 3
    private var listener: OnItemSelectedListener? = null
    private var scrollOffset = 0f
    private var lastY = 0f

    var data: List<*> = emptyList<Any>()
        set(value) {
            field = value
            selectedItemPosition = selectedItemPosition
            requestLayout()
            invalidate()
        }

    var selectedItemPosition: Int = 0
        set(value) {
            field = value.coerceAtMost(data.size - 1).coerceAtLeast(0)
            scrollOffset = 0f
            invalidate()
        }

    fun setOnItemSelectedListener(listener: OnItemSelectedListener?) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widest = data.maxOfOrNull { paint.measureText(it.toString()) } ?: 0f
        val width = widest.roundToInt() + itemHeight + paddingLeft + paddingRight
        val height = itemHeight * (2 * visibleOnEachSide + 1) + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerX = (paddingLeft + width - paddingRight) / 2f
        val centerY = (paddingTop + height - paddingBottom) / 2f
        val textMiddle = (paint.descent() + paint.ascent()) / 2
        val shift = (-scrollOffset / itemHeight).toInt()
        for (step in -visibleOnEachSide - 1..visibleOnEachSide + 1) {
            val index = selectedItemPosition + shift + step
            if (index !in data.indices) continue
            val y = centerY + (index - selectedItemPosition) * itemHeight + scrollOffset
            val distance = abs(y - centerY) / itemHeight
            if (distance > visibleOnEachSide + 0.5f) continue
            paint.color = if (distance < 0.5f) Color.rgb(0x33, 0x33, 0x33) else Color.rgb(0x99, 0x99, 0x99)
            paint.alpha = (255 * (1 - distance / (visibleOnEachSide + 1))).roundToInt().coerceIn(40, 255)
            canvas.drawText(data[index].toString(), centerX, y - textMiddle, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = event.y
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                scrollOffset += event.y - lastY
                lastY = event.y
                val lowest = -(data.size - 1 - selectedItemPosition).toFloat() * itemHeight
                val highest = selectedItemPosition.toFloat() * itemHeight
                scrollOffset = scrollOffset.coerceIn(minOf(lowest, 0f), maxOf(highest, 0f))
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val previous = selectedItemPosition
                selectedItemPosition = selectedItemPosition - (scrollOffset / itemHeight).roundToInt()
                if (selectedItemPosition != previous && data.isNotEmpty()) {
                    listener?.onItemSelected(this, data[selectedItemPosition], selectedItemPosition)
                }
            }
        }
        return true
    }

    fun interface OnItemSelectedListener {
        fun onItemSelected(picker: WheelPicker, data: Any?, position: Int)
    }
}
