// Stand-in for CarouselView (com.synnapps) written for this project (the library isn't served): a
// ViewPager of pageCount images with a row of page dots at the bottom. Each page's ImageView is
// filled by the ImageListener; a tap on a page goes to the ImageClickListener with its position.
// The stand-in does not turn pages by itself; they turn by swiping.
package com.synnapps.carouselview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * Setting pageCount gives the ViewPager a new Pages adapter, which makes a center-cropped
 * ImageView per position and fills it through the ImageListener held then. dispatchDraw paints the
 * dots, white for the current item and half-transparent otherwise, only for two or more pages;
 * each page selection redraws them.
 */
class CarouselView : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private val pager = ViewPager(context)
    private var imageListener: ImageListener? = null
    private var imageClickListener: ImageClickListener? = null
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    var pageCount: Int = 0
        set(value) {
            field = value
            pager.adapter = Pages()
            invalidate()
        }

    init {
        pager.id = View.generateViewId()
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = invalidate()
        })
        setWillNotDraw(false)
    }

    fun setImageListener(imageListener: ImageListener?) {
        this.imageListener = imageListener
    }

    fun setImageClickListener(imageClickListener: ImageClickListener?) {
        this.imageClickListener = imageClickListener
    }

    fun addOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        pager.addOnPageChangeListener(listener)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (pageCount < 2) return
        val density = resources.displayMetrics.density
        val radius = 3 * density
        val spacing = 12 * density
        val y = height - 10 * density
        val startX = width / 2f - (pageCount - 1) * spacing / 2
        for (i in 0 until pageCount) {
            dotPaint.color = if (i == pager.currentItem) Color.WHITE else Color.argb(120, 255, 255, 255)
            canvas.drawCircle(startX + i * spacing, y, radius, dotPaint)
        }
    }

    private inner class Pages : PagerAdapter() {
        override fun getCount(): Int = pageCount

        override fun isViewFromObject(view: View, item: Any): Boolean = view === item

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val image = ImageView(container.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            image.setOnClickListener { imageClickListener?.onClick(position) }
            imageListener?.setImageForPosition(position, image)
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return image
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }
    }
}
