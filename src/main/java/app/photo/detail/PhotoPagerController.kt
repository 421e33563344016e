package app.photo.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.photo.model.Photo
import app.photo.model.RatedPhoto
import app.pager.ControllerPagerAdapter
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import net.daldetra.aputils.widget.ExpandablePanel
import net.daldetra.aputils.widget.starview.StarView
import units.DimenRes
import units.IdRes
import units.LayoutRes
import units.StringRes

/**
 * Pages photos with one detail controller per page and drives the shared info overlay through the
 * PhotoInfoView helpers.
 */
abstract class PhotoPagerController(args: Bundle) : Controller(args), PhotoInfoView,
    ViewPager.OnPageChangeListener, PhotoDetailController.Listener {

    private var pager: ViewPager? = null
    private var adapter: ControllerPagerAdapter? = null

    private var topBar: View? = null
    private var bottomBar: View? = null
    private var pageCounter: TextView? = null

    override var titleView: TextView? = null
    override var photoImage: ImageView? = null
    override var expandablePanel: ExpandablePanel? = null
    open var expandIcon: ImageView? = null
    override var ratingBar: StarView? = null
    override var ratingCountView: TextView? = null
    override var handleView: View? = null
    override var infoView: View? = null
    override var actionButton: Button? = null
    override var userRatingBar: StarView? = null

    private var photos: List<Photo>? = null
    val currentPhoto: Photo? get() = photos?.get(currentIndex)
    /**
     * The starting page comes from the arguments. A missing key gives 0, the Bundle.getInt
     * default.
     */
    private var currentIndex: Int = args.getInt(EXTRA_INDEX)

    companion object {
        const val EXTRA_INDEX = "PHOTO_INDEX"
        const val TAG_DETAIL = "PHOTO_DETAIL_CONTROLLER"
    }

    override fun onToggleInfo() {
        toggleOverlay()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(LayoutRes.photoPager, container, false)

        pager = view.findViewById(IdRes.pager)
        pager?.pageMargin =
            container.context.resources.getDimension(DimenRes.pagerPageMargin).toInt()
        adapter = object : ControllerPagerAdapter(this@PhotoPagerController) {
            override fun configureRouter(router: Router, position: Int) {
                // Does nothing while photos is null.
                photos?.get(position)?.let { photo ->
                    if (!router.t()) {
                        val controller = createDetailController()

                        router.h0(
                            RouterTransaction
                                .k(controller)
                                .i(TAG_DETAIL)
                        )
                    }
                    // Whichever branch ran, the controller is looked up by TAG_DETAIL. Its photo
                    // and listener are reapplied on every configure call.
                    val detailController = router.l(TAG_DETAIL)
                        ?.let { it as? PhotoDetailController }
                    detailController?.apply {
                        setPhoto(photo)
                        setListener(this@PhotoPagerController)
                    }
                }
            }

            // Zero pages until setPhotos supplies a list.
            override fun getCount() = photos?.size ?: 0
        }

        topBar = view.findViewById(IdRes.topBar)
        bottomBar = view.findViewById(IdRes.bottomBar)
        pageCounter = view.findViewById(IdRes.pageCounter)

        photoImage =
            view.findViewById(IdRes.photoImage)
        titleView = view.findViewById(IdRes.title)
        expandablePanel = view.findViewById(IdRes.expandablePanel)
        expandIcon =
            view.findViewById(IdRes.expandIcon)
        ratingBar =
            view.findViewById(IdRes.ratingBar)
        ratingBar?.setEditable(false)
        ratingCountView = view.findViewById(IdRes.ratingCount)
        actionButton = view.findViewById(IdRes.actionButton)
        actionButton?.setOnClickListener { toggleInfoPanel() }

        handleView = view.findViewById(IdRes.expandablePanel)
        infoView = view.findViewById(IdRes.infoView)
        userRatingBar = view.findViewById(IdRes.userRatingBar)
        // Clearing sends rating 0 through the normal change path, which restores the community
        // rating.
        view.findViewById<View>(IdRes.clearRating)
            .setOnClickListener { onRatingChanged(0f, true) }

        pager?.addOnPageChangeListener(this)

        view.findViewById<View>(IdRes.back).setOnClickListener {
            if (router.backstack.isNotEmpty()) {
                router.M()
            }
        }

        return view
    }

    override fun Q1(view: View) {
        super.Q1(view)

        // The adapter is attached here rather than where it is built. The matching detach below
        // also drops photos.
        pager?.adapter = adapter
    }

    override fun a2(view: View) {
        super.a2(view)

        pager?.adapter = null

        // After this, getCount is 0 until setPhotos runs again.
        photos = null
    }

    override fun Z1(view: View) {
        super.Z1(view)

        pager = null
        adapter = null

        topBar = null
        bottomBar = null
        pageCounter = null

        titleView = null
        photoImage = null
        expandablePanel = null
        expandIcon = null
        ratingBar = null
        ratingCountView = null
        handleView = null
        infoView = null
        actionButton = null
        userRatingBar = null
    }

    abstract fun createDetailController(): PhotoDetailController

    /**
     * The adapter must learn the new count before the pager jumps. Otherwise ViewPager clamps
     * currentIndex to the old count.
     */
    fun setPhotos(photos: List<Photo>) {
        this.photos = photos
        adapter?.notifyDataSetChanged()
        pager?.setCurrentItem(currentIndex, false)
        // Binding is skipped when the saved index is past the list end, e.g. index 5 with 3
        // photos.
        this.photos?.takeIf { currentIndex < it.size }?.let { photos ->
            bindPhoto(photos[currentIndex])
            updatePageCounter(currentIndex)
        }

    }

    open fun bindPhoto(photo: Photo) {
        PhotoInfoView.PhotoInfoViews.bindPhoto(this, photo)
    }

    /**
     * The bars are shown only when the top bar is fully transparent. Any other alpha, including
     * mid-fade, hides them.
     */
    fun toggleOverlay() {
        var alpha = 0f
        if (topBar?.alpha == 0f) {
            alpha = 1f

        }

        topBar?.animate()?.setDuration(250)?.alpha(alpha)
        bottomBar?.animate()?.setDuration(250)?.alpha(alpha)
    }

    fun updatePageCounter(position: Int) {
        // Position is 0-based: position 0 of 12 photos shows "1 of 12".
        pageCounter?.text = "${position + 1} of ${photos?.size ?: 0}"
    }

    /**
     * A positive rating shows the user's stars. Zero or below falls back to the community rating,
     * or to 0 stars with the no-rating text when the photo is unrated.
     */
    open fun updateRating(rating: Float, fromUser: Boolean) {
        if (rating > 0) {
            ratingBar?.setRatingStyle(StarView.RatingStyle.User)
            ratingBar?.setRating(rating)
            ratingBar?.contentDescription = F1()?.context?.getString(StringRes.userRatingDescription, rating)
        } else {
            ratingBar?.setRatingStyle(StarView.RatingStyle.Community)
            (photos?.get(currentIndex) as? RatedPhoto)?.let {
                ratingBar?.setRating(it.rating)
                ratingBar?.contentDescription =
                    F1()?.context?.getString(StringRes.communityRatingDescription, it.rating)
            } ?: run {
                ratingBar?.setRating(0f)
                ratingBar?.contentDescription =
                    F1()?.context?.getString(StringRes.noRatingDescription)
            }
        }
    }

    override fun onRatingChanged(rating: Float, fromUser: Boolean) {
        // A gone handle is toggled first, the same as in bindPhoto.
        if (this@PhotoPagerController.handleView?.getVisibility() == View.GONE) {
            this@PhotoPagerController.toggleInfoPanel()
        }

        this@PhotoPagerController.updateRating(rating, fromUser)
    }

    override fun toggleInfoPanel() {
        PhotoInfoView.PhotoInfoViews.toggleInfoPanel(this)
    }

    override fun onCollapse(handle: View, content: View) {
        // noop
    }

    /**
     * The icon turns back from its 180° overflow position, then fades out.
     */
    override fun onExpand(handle: View, content: View) {
        expandIcon?.animate()?.rotation(0f)?.setDuration(250)?.withEndAction {
            expandIcon?.animate()?.alpha(0f)?.setDuration(500)
        }
    }

    /**
     * Overflowing text shows the icon turned 180°; otherwise the icon is hidden.
     */
    override fun onOverflowChanged(overflowed: Boolean) {
        if (overflowed) {
            expandIcon?.alpha = 1f
            expandIcon?.rotation = 180f
        } else {
            expandIcon?.alpha = 0f
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // noop
    }

    override fun onPageSelected(position: Int) {
        // Stored before binding so a later rating reset reads this page's photo.
        currentIndex = position
        photos
            ?.get(position)
            ?.apply {
                bindPhoto(this)
            }
        updatePageCounter(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        // noop
    }
}
