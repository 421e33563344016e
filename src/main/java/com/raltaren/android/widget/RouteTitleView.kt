/*
 * Places a route image beside an info block and sizes both after each layout. updateImage shows or
 * hides the image and stores its pixel size, and storing it clears lastLayoutWidth. The layout
 * that updateImage requests reaches onLayout, where calculateImageSize writes new layout params
 * into both children. Because lastLayoutWidth records the width already handled, the work runs
 * once per row width or image change.
 */
package com.raltaren.android.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.raltaren.android.R
import com.raltaren.android.model.Image
import kotlin.math.abs

class RouteTitleView : LinearLayout {
    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize()
    }

    fun initialize() {
        orientation = HORIZONTAL
    }

    /**
     * Both children are bound in onFinishInflate, so updateImage and layout need an inflated
     * layout that contains these ids.
     */
    lateinit var imageView: ImageView
    lateinit var infoLayout: View
    var imageSize: Pair<Int, Int>? = null
        set(value) {
            field = value
            lastLayoutWidth = 0
        }

    fun updateImage(image: Image?) {
        if (image == null) {
            imageView.visibility = View.GONE
            imageSize = null
        } else {
            imageView.visibility = View.VISIBLE
            imageSize = image.width to image.height
        }

        requestLayout()
    }

    /**
     * Measured width at the last sizing; 0 forces the next layout to size again.
     */
    var lastLayoutWidth = 0

    fun calculateImageSize() {
        val imageSize = imageSize

        val padding = paddingLeft + paddingRight
        val allowedWidth = measuredWidth - padding
        val imageMargin = context.resources.getDimension(R.dimen.unit2)

        if (lastLayoutWidth != measuredWidth) {
            val imageWidth: Float
            val imageHeight: Float
            if (imageSize != null) {
                val (imgWidth, imgHeight) = imageSize
                val imgRatio = imgWidth.toFloat() / imgHeight

                // The loop below stops narrowing once the image is no wider than this quarter of
                // the row.
                val maxImageWidth = allowedWidth * .25f
                // Portrait images (ratio under 1) start at a third of the row, all others at half.
                val initialImageWidth = allowedWidth * if (imgRatio < 1) 1f / 3 else .5f
                val ratioDistance = .1f
                var currentImageWidth = initialImageWidth
                var currentRatio = Float.MAX_VALUE

                // Narrow the image step by step until its ratio matches the height of the info block
                var currentImageHeight = 0f
                // Each step narrows the image by 5px, measures the info block at exactly the
                // remaining width, and compares image width over block height with the image's
                // ratio. Example: an allowed width of 800 and a ratio of 1.5 start at 400; if the
                // block measures 260 high at 395, 395/260 is about 1.52, which is within 0.1, and
                // the image ends at 395 by 260.
                while (abs(currentRatio - imgRatio) > ratioDistance && currentImageWidth > maxImageWidth) {
                    currentImageWidth -= 5
                    val usableWidth = allowedWidth - currentImageWidth - imageMargin

                    infoLayout.measure(MeasureSpec.makeMeasureSpec(usableWidth.toInt(), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED)
                    currentImageHeight = infoLayout.measuredHeight.toFloat()
                    currentRatio = currentImageWidth / currentImageHeight

                    // Stops once the block has grown so tall that the image's width-to-height
                    // ratio falls more than 0.1 below its own.
                    if (currentRatio < imgRatio && imgRatio - currentRatio > ratioDistance) {
                        break
                    }
                }

                imageWidth = currentImageWidth
                imageHeight = currentImageHeight
            } else {
                imageHeight = 0f
                imageWidth = 0f
            }

            imageView.apply {
                layoutParams = layoutParams.apply {
                    height = imageHeight.toInt()
                    width = imageWidth.toInt()
                }
            }

            infoLayout.apply {
                val leftMargin = if (imageWidth > 0) imageMargin.toInt() else 0
                (layoutParams as? MarginLayoutParams)?.apply {
                    this.leftMargin = leftMargin
                }

                layoutParams = layoutParams.apply {
                    height = if (imageHeight > 0) imageHeight.toInt() else LayoutParams.WRAP_CONTENT
                    // With an image of 200 and an allowed width of 800 the block gets 600 less
                    // imageMargin, the width it was measured at. With no image it gets 800.
                    width = allowedWidth - imageWidth.toInt() - if (imageWidth > 0) imageMargin.toInt() else 0
                }
            }

            lastLayoutWidth = measuredWidth
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        imageView = findViewById(R.id.route_primary_image_view)
        infoLayout = findViewById(R.id.route_info_layout)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Sizing runs after the children are placed. The layout params it changes request another
        // layout, and in that pass the width check skips the work.
        super.onLayout(changed, l, t, r, b)

        calculateImageSize()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
