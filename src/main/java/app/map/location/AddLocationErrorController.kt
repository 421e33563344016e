/*
 * Shows an error panel for adding a location, reusing the detail panel's layout. It fills in the
 * error title and subtitle, hides the submit button and makes the cancel button the single action,
 * with the error button text. The cancel click reaches the same Listener type as
 * AddLocationDetailController, and only onCancel is called from here.
 */
package app.map.location

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.raltaren.android.R

class AddLocationErrorController : Controller(), DetailPanel {
    private var listener: AddLocationDetailController.Listener? = null
    private var mapConnector: MapConnector? = null
    private var active = false

    fun setListener(listener: AddLocationDetailController.Listener?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_add_location_detail, container, false)
        val title = container.context.getString(R.string.add_location_error_title)
        val titleTextView =
            view.findViewById<TextView>(R.id.title_text_view)
        titleTextView.text = title
        val subtitle = container.context.getString(R.string.add_location_error_subtitle)
        val subtitleTextView =
            view.findViewById<TextView>(R.id.subtitle_text_view)
        subtitleTextView.text = subtitle
        val submitButton = view.findViewById<View>(R.id.submit_button)
        // With submit GONE, the left margin cleared below lets cancel start flush where submit
        // was.
        submitButton.visibility = View.GONE
        val cancelButton =
            view.findViewById<Button>(R.id.cancel_button)
        cancelButton.setOnClickListener { onCancelClicked(it) }
        // The cast throws ClassCastException if the button's params are not MarginLayoutParams;
        // editing them in place works because the view is not attached yet.
        val layoutParams = cancelButton.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.leftMargin = 0
        cancelButton.text = container.context
            .getText(R.string.add_location_error_button_title)
        return view
    }

    override fun setMapConnector(mapConnector: MapConnector?) {
        this.mapConnector = mapConnector
    }

    override fun popsLastView(): Boolean {
        return active
    }

    /**
     * Ignored when no listener is set.
     */
    private fun onCancelClicked(view: View) {
        if (listener != null) {
            listener!!.onCancel()
        }
    }
}
