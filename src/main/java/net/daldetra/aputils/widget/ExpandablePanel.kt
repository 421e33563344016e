package net.daldetra.aputils.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.FrameLayout

import com.raltaren.android.R

/**
 * Expandable panel view.
 *
 *
 * This layout contains 2 children views, a "handle" and the "content".
 *
 *
 * Simply click the handle to expand or collapse the content.
 */
open class ExpandablePanel : FrameLayout {

    companion object {

    }

    /**
     * Read in readAttributes from the constructor, and only turned into views in onFinishInflate.
     */
    protected var handleId: Int = 0
    protected var contentId: Int = 0
    protected var expandButtonId: Int = 0
    /**
     * Animation duration when expanding or collapsing the content.
     *
     * @return The animation duration.
     */
    var animationDuration: Int = 0
    /**
     * Listener for expanding and collapsing events.
     *
     * @param expandListener The listener.
     */
    var expandListener: OnExpandListener? = null
    protected lateinit var handle: View
    protected lateinit var content: View
    protected var expandHandleButton: View? = null

    protected var expanded: Boolean = false
    /**
     * Pixels, since getDimension converts; defaults to 400.
     */
    protected var maxContractedHeight: Float = 0F
    protected var contentHeight: Int = 0
    /**
     * While true, the next onMeasure measures the content again and reapplies its height.
     */
    var firstPass: Boolean = true
    var hidesHandle: Boolean = true

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(attrs)
    }

    /**
     * Toggles the expansion of the content.
     */
    open fun toggle() {
        // Content shorter than the contracted height cannot collapse, because collapsing would
        // make it grow.
        if (expanded && contentHeight < maxContractedHeight)
            return

        // Listeners fire before the animation, but expanded flips only when it ends, so a toggle
        // mid-animation still sees the old state.
        val anim = if (expanded) {
            expandListener?.onCollapse(handle, content)

            ExpandAnimation(contentHeight, maxContractedHeight.toInt())
        } else {
            expandListener?.onExpand(handle, content)

            if (hidesHandle)
                handle.visibility = View.GONE

            ExpandAnimation(maxContractedHeight.toInt(), contentHeight)
        }
        // Defaults to 500 ms when the attribute is absent.
        anim.duration = animationDuration.toLong()
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                expanded = !expanded
            }

            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationStart(animation: Animation) {

            }
        })
        content.startAnimation(anim)
    }

    open fun readAttributes(attrs: AttributeSet?) {
        if (attrs == null) {
            throw IllegalArgumentException("Cannot create expandable panel with out attributes")
        }

        val arr = context.obtainStyledAttributes(attrs, R.styleable.ExpandablePanel, 0, 0)

        this.animationDuration = arr.getInteger(R.styleable.ExpandablePanel_animationDuration, 500)
        this.maxContractedHeight = arr.getDimension(R.styleable.ExpandablePanel_maxContractedHeight, 400f)

        val handleId = arr.getResourceId(R.styleable.ExpandablePanel_handle, 0)
        // A resource id of 0 means the attribute was not set.
        if (handleId == 0) {
            throw IllegalArgumentException("The handle attribute is required and must refer to a valid child.")
        }

        val contentId = arr.getResourceId(R.styleable.ExpandablePanel_content, 0)
        if (contentId == 0) {
            throw IllegalArgumentException("The content attribute is required and must refer to a valid child.")
        }

        // Optional: 0 means there is no extra expand button.
        this.expandButtonId = arr.getResourceId(R.styleable.ExpandablePanel_expandButton, 0)

        this.handleId = handleId
        this.contentId = contentId

        arr.recycle()
    }

    /**
     * Sets the expanded state of this expandable panel and requests to resize itself.
     *
     * @param expanded Whether the panel should be expanded or not.
     */
    fun setExpandedAndRelayout(expanded: Boolean) {
        // Makes onMeasure recompute contentHeight and the height of the content view.
        this.firstPass = true
        this.expanded = expanded

        requestLayout()
    }

    /**
     * React to the "handle" clicks by toggling the expansion.
     */
    val clickListener: View.OnClickListener = View.OnClickListener { toggle() }

    /**
     * Children exist only after inflation, so ids resolve here and not in the constructor.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        handle = findViewById(handleId)
                ?: throw IllegalArgumentException("The handle attribute is must refer to an existing child.")

        content = findViewById(contentId)
                ?: throw IllegalArgumentException("The content attribute must refer to an existing child.")

        if (expandButtonId != 0)
            expandHandleButton = findViewById(expandButtonId)

        if (expandHandleButton != null)
            expandHandleButton!!.setOnClickListener(clickListener)

        handle.setOnClickListener(clickListener)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (firstPass) {
            // An unspecified height lets the content report its full natural height.
            this.content.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED)
            this.contentHeight = this.content.measuredHeight

            // Content that fits is always shown expanded. For example, content of 300px with a
            // maximum of 400 gives expanded and a height of 300.
            if (contentHeight <= maxContractedHeight) {
                this.expanded = true
            }

            val newHeight = if (expanded) {
                this.contentHeight
            } else {
                this.maxContractedHeight.toInt()
            }

            handle.visibility = if (expanded && hidesHandle) View.GONE else View.VISIBLE
            // Set before super.onMeasure so this same pass lays out at the new height.
            this.content.layoutParams.height = newHeight

            this.firstPass = false

            // True only when the content is taller than the contracted height.
            expandListener?.onOverflowChanged(contentHeight > maxContractedHeight)
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Expand Animation.
     */
    protected inner class ExpandAnimation(
            private val startHeight: Int,
            endHeight: Int
    ) : Animation() {
        /**
         * Example: going from 400 to 1000 gives a delta of 600, so halfway through the height is
         * 700.
         */
        private val heightDelta: Int = endHeight - startHeight

        /**
         * Tells the animation system that layout changes on every frame.
         */
        override fun willChangeBounds() : Boolean  {
            return true
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            val layoutParams = this@ExpandablePanel.content.layoutParams
            layoutParams.height = (startHeight + heightDelta * interpolatedTime).toInt()
            // Reassigning layoutParams requests a new layout, so the new height takes effect.
            this@ExpandablePanel.content.layoutParams = layoutParams
        }
    }

    /**
     * Interface definition for callbacks to be invoked when panel changes.
     */
    interface OnExpandListener {
        /**
         * The panel will show the content view.
         *
         * @param handle  The handle view.
         * @param content The content view.
         */
        fun onExpand(handle: View, content: View)

        /**
         * The panel will contract and hide the content view.
         *
         * @param handle  The handle view.
         * @param content The content view.
         */
        fun onCollapse(handle: View, content: View)

        /**
         * The panel will inform the user the content can overflow.
         *
         * @param overflow If the content can overflow.
         */
        fun onOverflowChanged(overflow: Boolean)
    }
}
