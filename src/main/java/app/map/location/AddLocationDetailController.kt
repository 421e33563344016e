/*
 * Shows a detail panel for adding a location. The title and model type are read once from the
 * argument Bundle. The view gets a title, a subtitle chosen by type and a footer that only routes
 * show. The submit and cancel buttons forward to a Listener set through setListener. Callers build
 * it with create, which stores the title and the enum name under the same keys that init reads
 * back. popsLastView reports the private active flag required by DetailPanel.
 */
package app.map.location

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.raltaren.android.R
import com.raltaren.android.model.ModelType
import units.BundleBuilder

class AddLocationDetailController(args: Bundle) :
    Controller(args), DetailPanel {
    /**
     * Receives this panel's button clicks; AddLocationErrorController takes the same interface, so
     * one listener can serve both panels.
     */
    interface Listener {
        fun onSubmit()
        fun onCancel()
    }

    private var listener: Listener? = null
    private var mapConnector: MapConnector? = null
    private var active = false

    private val title: String?
    private val modelType: ModelType

    init {
        title = args.getString(TITLE_KEY)
        // valueOf throws for a string that names no ModelType constant, and the catch turns that
        // into Area; a missing key also yields Area through the getString default.
        modelType = try {
            ModelType.valueOf(
                args.getString(
                    TYPE_KEY,
                    ModelType.Area.toString()
                )
            )
        } catch (e: Exception) {
            ModelType.Area
        }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_add_location_detail, container, false)
        // this.title is needed because the local title shadows the field; the field may be null
        // when the Bundle has no TITLE_KEY.
        val title = container.context.getString(
            R.string.add_location_title, this.title
        )
        val titleTextView =
            view.findViewById<TextView>(R.id.title_text_view)
        titleTextView.text = title
        // Route gets the route subtitle; Area and every other type get the area subtitle.
        val subtitle: String = if (modelType == ModelType.Route) {
            container.context.getString(R.string.add_location_route_subtitle)
        } else {
            container.context.getString(R.string.add_location_area_subtitle)
        }
        val subtitleTextView =
            view.findViewById<TextView>(R.id.subtitle_text_view)
        subtitleTextView.text = subtitle
        val submitButton = view.findViewById<View>(R.id.submit_button)
        submitButton.setOnClickListener { onSubmitClicked(it) }
        val cancelButton = view.findViewById<View>(R.id.cancel_button)
        cancelButton.setOnClickListener { onCancelClicked(it) }

        val footerTextView =
            view.findViewById<View>(R.id.footer_text_view)
        // GONE rather than INVISIBLE, so for non-route types the footer takes no layout space.
        footerTextView.visibility =
            if (modelType != ModelType.Route) View.GONE else View.VISIBLE
        return view
    }

    override fun setMapConnector(mapConnector: MapConnector?) {
        this.mapConnector = mapConnector
    }

    override fun popsLastView(): Boolean {
        return active
    }

    private fun onSubmitClicked(view: View) {
        // With no listener set, the click does nothing.
        if (listener != null) {
            listener!!.onSubmit()
        }
    }

    private fun onCancelClicked(view: View) {
        if (listener != null) {
            listener!!.onCancel()
        }
    }

    companion object Factory {
        private val TITLE_KEY = "MODEL_TITLE"
        private val TYPE_KEY = "MODEL_TYPE"

        fun getTypeKey(): String {
            return TYPE_KEY
        }

        fun getTitleKey(): String {
            return TITLE_KEY
        }

        /**
         * Stores modelType.name, which ModelType.valueOf in init turns back into the same
         * constant.
         */
        fun create(title: String, modelType: ModelType): AddLocationDetailController {
            return AddLocationDetailController(
                BundleBuilder(Bundle())
                    .putString(getTitleKey(), title)
                    .putString(getTypeKey(), modelType.name)
                    .build()
            )
        }
    }
}
