/*
 * Places its children by hand on every layout pass. The share and bookmark buttons go in the
 * top-right corner, and below them come a title, an arrow from the title up toward the buttons, a
 * background behind the title row, and a dialog. The child references are looked up in
 * onFinishInflate, so onLayout depends on that having run and on all six IDs being present.
 * FrameLayout's own layout runs first and is then overwritten. The dialog starts 300dp wide and
 * widens in 10dp steps until its height fits the free space.
 */
package com.raltaren.android.controller.area

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.raltaren.android.R

import app.common.dpToPx

import kotlin.math.max
import kotlin.math.min

class OnboardingLayout(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    private val buttonDiameterPx = 50.dpToPx()
    private val bottomPaddingPx = 30.dpToPx()
    private val maxDialogTopPaddingPx = 50.dpToPx()

    private lateinit var bookmarkButton: View
    private lateinit var shareButton: View
    private lateinit var arrowView: View
    private lateinit var titleTextView: View
    private lateinit var titleBackgroundView: View
    private lateinit var onboardingDialogView: View

    override fun onFinishInflate() {
        super.onFinishInflate()
        bookmarkButton = findViewById(R.id.bookmark_area_button)
        shareButton = findViewById(R.id.share_button)
        arrowView = findViewById(R.id.arrow_view)
        titleTextView = findViewById(R.id.title_text_view)
        titleBackgroundView = findViewById(R.id.title_background_view)
        onboardingDialogView = findViewById(R.id.onboarding_dialog)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val width = right - left
        val height = bottom - top

        // Layout buttons
        var widthMeasuredSpec = MeasureSpec.makeMeasureSpec(buttonDiameterPx, MeasureSpec.AT_MOST)
        var heightMeasuredSpec = MeasureSpec.makeMeasureSpec(buttonDiameterPx, MeasureSpec.AT_MOST)
        shareButton.measure(widthMeasuredSpec, heightMeasuredSpec)
        // The share button sits 4dp from the right edge and 16dp from the top; its bottom is set
        // from its measured width, so it is laid out square.
        shareButton.layout(width - shareButton.measuredWidth - 4.dpToPx(), 16.dpToPx(), width - 4.dpToPx(), 16.dpToPx() + shareButton.measuredWidth)

        bookmarkButton.measure(widthMeasuredSpec, heightMeasuredSpec)
        // The bookmark button goes 8dp left of the share button, on the same top line, and is also
        // squared by its measured width.
        bookmarkButton.layout(shareButton.left - 8.dpToPx() - bookmarkButton.measuredWidth, shareButton.top, shareButton.left - 8.dpToPx(), shareButton.top + bookmarkButton.measuredWidth)

        // Measure out free space
        val spaceForDialogAndTitle = height - shareButton.bottom - bottomPaddingPx

        // Layout title text view
        titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        // This can be negative when the title is taller than the free space, and then the widening
        // loop runs until it reaches the width limit.
        val spaceForDialog = spaceForDialogAndTitle - titleTextView.measuredHeight

        // Widen the dialog until it fits the free height or reaches the width limit
        var dialogWidth = 300.dpToPx()
        widthMeasuredSpec = MeasureSpec.makeMeasureSpec(dialogWidth, MeasureSpec.EXACTLY)
        heightMeasuredSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        onboardingDialogView.measure(widthMeasuredSpec, heightMeasuredSpec)
        // The loop stops once the dialog's measured height fits or its width reaches the view
        // width minus 32dp. In a view narrower than 332dp it never runs, and the dialog stays
        // 300dp wide.
        while (onboardingDialogView.measuredHeight > spaceForDialog && dialogWidth < width - 32.dpToPx()) {
            dialogWidth += 10.dpToPx()
            widthMeasuredSpec = MeasureSpec.makeMeasureSpec(dialogWidth, MeasureSpec.EXACTLY)
            onboardingDialogView.measure(widthMeasuredSpec, heightMeasuredSpec)
        }

        // Space above the title: the leftover height, capped at the max and never below the min padding
        val extraSpace = min(spaceForDialog - onboardingDialogView.measuredHeight, maxDialogTopPaddingPx)
        // With a 1px/dp density, 400px free and a 300px dialog gives min(100, 50) = 50, so the
        // padding is 50. A 390px dialog gives min(10, 50) = 10, and max raises that to 30.
        val padding = max(extraSpace, bottomPaddingPx)
        // Centres the dialog horizontally; the title shares its left edge.
        val sideMargin = (width - dialogWidth) / 2
        titleTextView.layout(
            sideMargin,
            shareButton.bottom + padding,
            sideMargin + titleTextView.measuredWidth,
            shareButton.bottom + padding + titleTextView.measuredHeight
        )

        // The arrow spans from the title's right edge to the share button's left edge, and from
        // the button's bottom to the title's bottom. ArrowView's curve therefore runs from beside
        // the title up to the buttons.
        arrowView.layout(
            titleTextView.right,
            shareButton.bottom,
            shareButton.left,
            titleTextView.bottom
        )

        // The background runs from the title's left edge to the dialog's right edge, covering the
        // whole title row at the dialog's width.
        titleBackgroundView.layout(
            titleTextView.left,
            titleTextView.top,
            width - sideMargin,
            titleTextView.bottom
        )

        // The dialog sits directly below the title at its final measured width and height.
        onboardingDialogView.layout(
            sideMargin,
            titleTextView.bottom,
            width - sideMargin,
            titleTextView.bottom + onboardingDialogView.measuredHeight
        )
    }
}
