/*
 * Lays out a horizontal row of single-line, end-ellipsized titles with a chevron between each
 * pair, and rebuilds the row whenever titles is assigned. onMeasure measures each title at its
 * natural width, then trims the titles nearest the middle of the row until their sum fits the
 * width offered. It writes the resulting widths into their layout params before the normal
 * LinearLayout measure.
 */
package com.raltaren.android.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.common.dpToPx
import com.raltaren.android.R
import kotlin.math.abs
import kotlin.math.max

class AreaChainView: LinearLayout {

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        initialize()
    }

    /**
     * Holds only the title views, in title order, so onMeasure can index them without the chevrons
     * in between.
     */
    val textViews = mutableListOf<TextView>()

    fun initialize() {
        orientation = HORIZONTAL
    }

    var titles: List<String>? = null
        set(value) {
            field = value
            populateViews()
        }

    fun populateViews() {
        removeAllViews()
        textViews.clear()

        val count = titles?.size ?: 0
        val margin = context.resources.getDimension(R.dimen.unit).toInt()
        titles?.forEachIndexed { i, title ->
            TextView(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.footnote_text))
                setTextColor(ContextCompat.getColor(context, R.color.gray1))
                text = title
                ellipsize = TextUtils.TruncateAt.END
                maxLines = 1
                layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(this)
                textViews.add(this)
            }

            // No chevron follows the last title, so n titles give n - 1 chevrons.
            if (i < count - 1) {
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_chevron_right_12)
                    layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        setMargins(margin, 0, margin, 0)
                        gravity = Gravity.CENTER_VERTICAL
                    }
                    addView(this)
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val padding = 6.dpToPx() + 8.dpToPx()
        textViews.forEach {
            // UNSPECIFIED specs ignore the widths set on earlier passes, so each pass starts again
            // from the titles' natural widths.
            it.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        }

        val sizes: MutableList<Int> = textViews.map { it.measuredWidth }.toMutableList()
        var availableWidth = MeasureSpec.getSize(widthMeasureSpec) - padding * textViews.size
        val totalWidth = sizes.sum()
        // Middle index: 3 titles give 1, 4 titles give 2.
        val middle = kotlin.math.floor(sizes.size/2f).toInt()
        // Orders titles by index distance from the middle, and sortedWith is stable, so ties keep
        // title order; for 5 titles the order is 2, 1, 3, 0, 4.
        val indexedSizes = sizes.withIndex().sortedWith(DistanceComparator(middle))
        var sizesMutable = indexedSizes.toMutableList()
        var tempTotal = totalWidth

        // Shrink the titles closest to the middle first until everything fits
        while (tempTotal > availableWidth) {
            // Takes the first title in middle-first order that is still wider than 12dp, so the
            // middle one shrinks to that floor before its neighbours are touched; each round
            // removes one dp (at least one pixel) and sums again.
            val indexToTransform = sizesMutable.indexOfFirst {
                it.value > 12.dpToPx()
            }

            // Every title is already at or below 12dp, so the loop stops even if the row still
            // overflows.
            if (indexToTransform < 0) break

            val transform = sizesMutable[indexToTransform]
            sizesMutable[indexToTransform] = IndexedValue(
                index = transform.index,
                value = transform.value - max(1.dpToPx(), 1))

            tempTotal = sizesMutable.map { it.value }.sum()
        }

        // Every title gets an exact width, trimmed or not, so the layout pass below uses it
        // instead of wrapping.
        sizesMutable.forEach { transform ->
            textViews[transform.index].apply {
                layoutParams = layoutParams.apply {
                    width = transform.value
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    class DistanceComparator(private val target: Int) : Comparator<IndexedValue<Int>> {
        override fun compare(o1: IndexedValue<Int>, o2: IndexedValue<Int>): Int {
            val d1 = abs(target - o1.index)
            val d2 = abs(target - o2.index)
            return d1.compareTo(d2)
        }
    }
}
