/*
 * An abstract horizontal row of star images showing a float rating rounded to half steps, with an
 * optional bomb image in the first slot. Subclasses set drawables and modes in configure.
 * Construction runs configure after reading the XML attributes, then rebuildStars creates one
 * ImageView per star and refreshImages assigns the images. Setting rating repaints the row, and
 * changing maxStars rebuilds the views. While editable, drags and releases become ratings through
 * updateRating, which tells the listener only when the value changes.
 */
package net.daldetra.aputils.widget.starview

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.math.ceil
import kotlin.math.floor
import com.raltaren.android.R

abstract class StarView : LinearLayout, View.OnClickListener {

    enum class RatingStyle {
        User,
        Community
    }

    enum class RatingMode {
        Normal,
        Bomb
    }

    enum class DisplayMode {
        All,
        OnlySet
    }

    interface RatingChangedListener {
        fun onRatingChanged(rating: Float, fromUser: Boolean)
    }

    var displayMode = DisplayMode.All
    var ratingMode = RatingMode.Normal

    /**
     * Each assignment runs configure again, including the one made while attributes are read.
     */
    var ratingStyle = RatingStyle.Community
        set(value) {
            field = value
            configure()
        }
    var editable = false
    /**
     * rebuildStars fills this with maxStars entries, and each view's tag holds its zero-based
     * index.
     */
    protected lateinit var imageViews: Array<ImageView>
    /**
     * A change replaces all the star views, while assigning the current value does nothing.
     */
    var maxStars = 5
        set(value) {
            if (value != field) {
                field = value
                rebuildStars()
            }
        }
    /**
     * The value is stored unrounded, and refreshImages rounds it to half steps only for display.
     */
    var rating = 0f
        set(value) {
            field = value
            refreshImages()
        }
    /**
     * These pixels are applied as the right margin of every star but the last, truncated to Int.
     */
    var starSpacing = 0f

    var filledDrawable: Drawable? = null
    var emptyDrawable: Drawable? = null
    var halfDrawable: Drawable? = null
    var emptyBombDrawable: Drawable? = null
    var fullBombDrawable: Drawable? = null

    var ratingChangedListener: RatingChangedListener? = null

    constructor(context: Context) : super(context) {
        applyAttributes(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyAttributes(context, attrs)
    }

    private fun ratingAtTouch(event: MotionEvent): Float {
        val x = event.rawX

        var touchRating = 1f
        // Counts the stars whose right edge plus spacing lies left of the touch. Both rawX and the
        // global rect are screen coordinates. A touch just past the second star gives 3; a touch
        // past the last star gives maxStars.
        repeat(maxStars) {
            val rect = Rect()
            imageViews[it].getGlobalVisibleRect(rect)
            val lp = imageViews[it].layoutParams as MarginLayoutParams
            if (x > rect.right + lp.rightMargin) touchRating++
        }

        // Because the count starts at 1, a touch never yields a rating below one star.
        return touchRating.coerceAtMost(maxStars.toFloat())
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet?) {
        var initialRating = 0f
        if (attrs != null) {
            val a = context.theme.obtainStyledAttributes(
                    attrs, R.styleable.StarView, 0, 0)
            try {
                // An attribute value of 0, or none at all, means Community, and any other value
                // means User.
                ratingStyle = if (a.getInt(R.styleable.StarView_ratingStyle, 0) == 0) RatingStyle.Community else RatingStyle.User
                // When the attribute is absent the mode defaults to Bomb, but configure runs
                // afterwards and may replace it.
                ratingMode = if (a.getInt(R.styleable.StarView_ratingMode, 1) == 0) RatingMode.Normal else RatingMode.Bomb
                starSpacing = a.getDimension(R.styleable.StarView_starSpacing, 0f)
                initialRating = a.getFloat(R.styleable.StarView_rating, 0f)
                maxStars = a.getInt(R.styleable.StarView_maxStars, 5)
            } finally {
                // The finally block returns the TypedArray even if reading an attribute throws.
                a.recycle()
            }
        }

        configure()

        // This must run before any rating assignment, because the rating setter calls
        // refreshImages, which reads the lateinit imageViews.
        rebuildStars()
        refreshImages()

        // With fromUser false, an initial 0 equals the default, so no callback fires.
        updateRating(initialRating, false)
    }

    /**
     * The listener hears only real changes, but it is called before the field updates, so reading
     * rating inside the callback still returns the old value.
     */
    private fun updateRating(newRating: Float, fromUser: Boolean) {
        if (newRating != rating) {
            ratingChangedListener?.onRatingChanged(newRating, fromUser)
        }

        rating = newRating
    }

    abstract fun configure()

    /**
     * Fractions under 0.2 round down, those under 0.8 become a half, and the rest round up: for
     * example 3.1 gives 3, 3.5 gives 3.5 and 3.85 gives 4.
     */
    private val roundedRating: Float
        get() {
            val fraction = rating - floor(rating.toDouble())
            return when {
                fraction < 0.2 -> floor(rating.toDouble()).toFloat()
                fraction < 0.8 -> (floor(rating.toDouble()) + .5).toFloat()
                else -> ceil(rating.toDouble()).toFloat()
            }
        }

    /**
     * The new views have no images until refreshImages runs.
     */
    fun rebuildStars() {
        removeAllViews()

        imageViews = Array(maxStars) { index ->
            ImageView(context).apply {
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
                tag = index
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                setOnClickListener(this@StarView)
                this@StarView.addView(this)
            }
        }
    }

    /**
     * Each star is first reset to empty and visible, then given its image. For example, with
     * rating 2.5 and five stars in Normal mode, indices 0 and 1 are filled, 2 is half and 3 and 4
     * are empty.
     */
    fun refreshImages() {
        val roundedRating = roundedRating
        imageViews.forEachIndexed { index, imageView ->
            imageView.setImageDrawable(emptyDrawable)
            imageView.visibility = View.VISIBLE
            if (roundedRating >= index + 1) {
                // In the editable bomb slot, a rounded rating of exactly 1 shows the full bomb,
                // while higher ratings show the empty bomb.
                if (editable && ratingMode == RatingMode.Bomb && index == 0) {
                    if (roundedRating > 1) {
                        imageView.setImageDrawable(emptyBombDrawable)
                    } else {
                        imageView.setImageDrawable(fullBombDrawable)
                    }
                } else if (index == 0 && ratingMode == RatingMode.Bomb && roundedRating > 1) {
                    imageView.setImageDrawable(null)
                    imageView.visibility = View.GONE
                } else if (ratingMode == RatingMode.Bomb && index == 0) {
                    imageView.setImageDrawable(fullBombDrawable)
                } else {
                    imageView.setImageDrawable(filledDrawable)
                }
            } else if (roundedRating > index && roundedRating < index + 1) {
                imageView.setImageDrawable(halfDrawable)
            } else if (displayMode == DisplayMode.OnlySet) {
                imageView.setImageDrawable(null)
                imageView.visibility = View.GONE
            } else if (index == 0 && ratingMode == RatingMode.Bomb) {
                imageView.setImageDrawable(emptyBombDrawable)
            } else {
                imageView.setImageDrawable(emptyDrawable)
            }

            // The last star gets no margin, and ratingAtTouch adds these margins to each star's
            // right edge.
            if (index < maxStars - 1) {
                val lp = imageView.layoutParams as LayoutParams
                lp.rightMargin = starSpacing.toInt()
                imageView.layoutParams = lp
            }
        }
    }

    override fun onClick(v: View?) {
        if (editable) v?.let {
            // Tag index 2 gives rating 3, and a view without an Int tag counts as the first star.
            updateRating(((it.tag as? Int ?: 0) + 1).toFloat(), true)
        }
    }

    // while editable, touches on the stars are handled by this view's onTouchEvent
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return editable
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (!editable) return super.onTouchEvent(event)
        when (event?.action) {
            // Claiming DOWN keeps the following MOVE and UP events coming to this view.
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_MOVE -> updateRating(ratingAtTouch(event!!), true)
            MotionEvent.ACTION_UP -> updateRating(ratingAtTouch(event!!), true)
        }
        // The base handler still runs, but the result for every other action while editable is
        // false.
        return super.onTouchEvent(event) and false
    }
}
