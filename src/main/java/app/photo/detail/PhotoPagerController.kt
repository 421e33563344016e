/*
 * Hosts a swipeable pager of photos, with a child router per page that holds a detail controller,
 * plus overlay bars and an info panel for the photo on screen. Views are bound in onCreateView,
 * and the adapter is attached and removed with the view in onAttach and onDetach. setPhotos
 * supplies the data and jumps to currentIndex, which starts from the arguments. Page changes
 * rebind the info panel through the shared PhotoInfoViews logic. Taps on a detail image come back
 * through onToggleInfo to fade the bars.
 */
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
import com.bluelinelabs.conductor.support.RouterPagerAdapter
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import net.daldetra.aputils.widget.ExpandablePanel
import net.daldetra.aputils.widget.starview.StarView
import com.raltaren.android.R

abstract class PhotoPagerController(args: Bundle) : Controller(args), PhotoInfoView,
    ViewPager.OnPageChangeListener, PhotoDetailController.Listener {

    private var pager: ViewPager? = null
    private var adapter: RouterPagerAdapter? = null

    private var topBar: View? = null
    private var bottomBar: View? = null
    private var pageCounter: TextView? = null

    override var titleView: TextView? = null
    override var ownerImage: ImageView? = null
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
     * Read from the arguments, where Bundle.getInt yields 0 when EXTRA_INDEX is absent.
     */
    private var currentIndex: Int = args.getInt(EXTRA_INDEX)

    companion object {
        const val EXTRA_INDEX = "PHOTO_INDEX"
        const val TAG_DETAIL = "PHOTO_DETAIL_CONTROLLER"
    }

    init {
        // onViewBound runs right after onCreateView, before the view state is restored.
        addLifecycleListener(object : LifecycleListener() {
            override fun postCreateView(controller: Controller, view: View) {
                onViewBound(view)
            }
        })
    }

    /**
     * Hook for subclasses, called with the inflated view once onCreateView has returned.
     */
    open fun onViewBound(view: View) {}

    override fun onToggleInfo() {
        toggleOverlay()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.photoPager, container, false)

        pager = view.findViewById(R.id.pager)
        pager?.pageMargin =
            container.context.resources.getDimension(R.dimen.pagerPageMargin).toInt()
        adapter = object : RouterPagerAdapter(this@PhotoPagerController) {
            // Page routers can be reused, so the root detail controller is created only once,
            // while the photo and listener are pushed on every call.
            override fun configureRouter(router: Router, position: Int) {
                photos?.get(position)?.let { photo ->
                    if (!router.hasRootController()) {
                        val controller = createDetailController()

                        router.setRoot(
                            RouterTransaction
                                .with(controller)
                                .tag(TAG_DETAIL)
                        )
                    }
                    val detailController = router.getControllerWithTag(TAG_DETAIL)
                        ?.let { it as? PhotoDetailController }
                    detailController?.apply {
                        setPhoto(photo)
                        setListener(this@PhotoPagerController)
                    }
                }
            }

            // There are zero pages until setPhotos supplies a list.
            override fun getCount() = photos?.size ?: 0
        }

        topBar = view.findViewById(R.id.topBar)
        bottomBar = view.findViewById(R.id.bottomBar)
        pageCounter = view.findViewById(R.id.pageCounter)

        ownerImage =
            view.findViewById(R.id.photoImage)
        titleView = view.findViewById(R.id.title)
        expandablePanel = view.findViewById(R.id.expandablePanel)
        expandIcon =
            view.findViewById(R.id.expandIcon)
        ratingBar =
            view.findViewById(R.id.ratingBar)
        // The community bar is display only, and the user's own rating comes from userRatingBar.
        ratingBar?.editable = false
        ratingCountView = view.findViewById(R.id.ratingCount)
        actionButton = view.findViewById(R.id.actionButton)
        actionButton?.setOnClickListener { toggleInfoPanel() }

        handleView = view.findViewById(R.id.expandablePanel)
        infoView = view.findViewById(R.id.infoView)
        userRatingBar = view.findViewById(R.id.userRatingBar)
        // Clearing goes through onRatingChanged with 0, which puts the community rating back.
        view.findViewById<View>(R.id.clearRating)
            .setOnClickListener { onRatingChanged(0f, true) }

        pager?.addOnPageChangeListener(this)

        view.findViewById<View>(R.id.back).setOnClickListener {
            if (router.backstack.isNotEmpty()) {
                router.popCurrentController()
            }
        }

        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        pager?.adapter = adapter
    }

    override fun onDetach(view: View) {
        super.onDetach(view)

        // With the adapter and the photo list removed, pages stay empty after a reattach until
        // setPhotos runs again.
        pager?.adapter = null

        photos = null
    }

    /**
     * Controllers outlive their views, so every view reference is dropped here to avoid holding
     * the old hierarchy.
     */
    override fun onDestroyView(view: View) {
        super.onDestroyView(view)

        pager = null
        adapter = null

        topBar = null
        bottomBar = null
        pageCounter = null

        titleView = null
        ownerImage = null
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

    fun setPhotos(photos: List<Photo>) {
        this.photos = photos
        adapter?.notifyDataSetChanged()
        // Jumps to currentIndex without animation. Binding happens only when the index is in
        // range, so index 5 with three photos leaves the panel unbound.
        pager?.setCurrentItem(currentIndex, false)
        this.photos?.takeIf { currentIndex < it.size }?.let { photos ->
            bindPhoto(photos[currentIndex])
            updatePageCounter(currentIndex)
        }

    }

    open fun bindPhoto(photo: Photo) {
        PhotoInfoView.PhotoInfoViews.bindPhoto(this, photo)
    }

    /**
     * Only topBar's alpha decides the direction. At 0, both bars fade in to 1 over 250 ms, and
     * otherwise both fade out to 0.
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
        // Position is zero-based, so position 0 of seven photos reads "1 of 7".
        pageCounter?.text = "${position + 1} of ${photos?.size ?: 0}"
    }

    /**
     * A positive rating switches the bar to the user style and shows that value. A rating of 0 or
     * less restores the community style with the current photo's rating, or 0 when the photo is
     * not a RatedPhoto. The content description follows whichever value is shown.
     */
    open fun updateRating(rating: Float, fromUser: Boolean) {
        if (rating > 0) {
            ratingBar?.ratingStyle = StarView.RatingStyle.User
            ratingBar?.rating = rating
            ratingBar?.contentDescription = view?.context?.getString(R.string.userRatingDescription, rating)
        } else {
            ratingBar?.ratingStyle = StarView.RatingStyle.Community
            (photos?.get(currentIndex) as? RatedPhoto)?.let {
                ratingBar?.rating = it.rating
                ratingBar?.contentDescription =
                    view?.context?.getString(R.string.communityRatingDescription, it.rating)
            } ?: run {
                ratingBar?.rating = 0f
                ratingBar?.contentDescription =
                    view?.context?.getString(R.string.noRatingDescription)
            }
        }
    }

    override fun onRatingChanged(rating: Float, fromUser: Boolean) {
        // While the info view is showing, the handle is gone, so the toggle returns to the panel
        // before the new rating is drawn.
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

    override fun onExpand(handle: View, content: View) {
        // Rotates the expand icon back to 0 degrees, then fades it out over 500 ms once the panel
        // is open.
        expandIcon?.animate()?.rotation(0f)?.setDuration(250)?.withEndAction {
            expandIcon?.animate()?.alpha(0f)?.setDuration(500)
        }
    }

    override fun onOverflowChanged(overflowed: Boolean) {
        // An overflowing panel shows the icon turned 180 degrees so it can rotate back on expand,
        // and otherwise the icon is hidden.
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
        // Keeps currentIndex in step so setPhotos and updateRating use the page on screen.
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
