package app.area

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.controller.BaseController
import app.controller.ViewAttachListener
import com.raltaren.android.R
import com.raltaren.android.model.ParentModel

/**
 * Contains the current area that the user is looking at;
 */
interface AreaNavView : ViewAttachListener {
    var title: String
    var subtitle: String?
    var areaId: Int
    val viewRoot: ViewGroup?

    fun attachView(view: ViewGroup)

    /**
     * Change the UI reflecting the current area
     */
    fun refreshViews()

    /**
     * We have clicked on the title view itself
     */
    fun onTitleClicked()

    /**
     * Pushes the area with the given id unless it is already the current one
     */
    fun selectArea(areaId: Int) {
        // Nothing is pushed for the current area, or when the implementer is not a BaseController.
        if (areaId != this.areaId) {
            val controller = AreaController.FACTORY.newInstance(areaId)
            (this as? BaseController)?.push(controller)
        }
    }


    /**
     * Binds the given parent
     */
    fun bindModel(model: ParentModel) {
        title = model.title
        // Null when the model has no parent, so bindViews hides the subtitle.
        subtitle = model.parent?.title

        refreshViews()
    }

    /**
     * Sets up the view for the view
     */
    override fun onTitleViewInflated(view: View) {
        (view as? ViewGroup)?.let {
            // A view that is not a ViewGroup is ignored, and nothing is refreshed.
            attachView(it)
            refreshViews()
        }
    }

    /**
     * Pushes the current area on the screen again
     */
    fun pushCurrentArea() {
        (this as? BaseController)?.push(AreaNavController.newInstance(areaId))
    }

    /**
     * Binds the title and subtitle views and the click handling of the view root
     */
    fun bindViews() {
        val titleView = viewRoot?.findViewById<TextView>(R.id.area_title_textview)
        val subtitleView = viewRoot?.findViewById<TextView>(R.id.area_subtitle_textview)

        titleView?.text = this.title

        // The subtitle goes through the area_nav_subtitle format string. When it is null the view
        // is GONE, so no empty line is left.
        this.subtitle?.let { currentSubtitle ->
            subtitleView?.apply {
                text = viewRoot?.context?.getString(R.string.area_nav_subtitle, currentSubtitle)
                visibility = View.VISIBLE
            }
        } ?: run {
            subtitleView?.visibility = View.GONE
        }

        // The whole root is clickable, not only the title text.
        viewRoot?.setOnClickListener { onTitleClicked() }
    }

}
