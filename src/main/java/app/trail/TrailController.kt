/*
 * Reads the trail id from args once, when the controller is constructed. Each onCreateView looks
 * that id up in the cached main realm and fills the title and description. The elevation profile
 * is given only the id.
 */
package app.trail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.core.RealmProvider
import app.map.location.DetailPanel
import app.map.location.MapConnector
import com.bluelinelabs.conductor.Controller
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Trail
import com.raltaren.android.widget.ElevationProfileView
import units.BundleBuilder

/**
 * The selected trail's panel in the map's detail container: its title, description and elevation
 * profile. A map tap closes it.
 */
class TrailController(args: Bundle) : Controller(args), DetailPanel {
    /**
     * If the key is missing, getInt yields 0.
     */
    private val trailId: Int = args.getInt(TRAIL_ID_KEY)

    override fun popsLastView(): Boolean = true

    /**
     * The connector is ignored, so this panel never calls into the map.
     */
    override fun setMapConnector(connector: MapConnector?) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_trail, container, false)
        // findFirst gives null when no trail has this id. The title and subtitle are then set to
        // null, which a TextView shows as empty text.
        val trail = RealmProvider.getCachedMainRealm(AppServices).where(Trail::class.java)
            .equalTo("id", trailId)
            .findFirst()
        view.findViewById<TextView>(R.id.title_text_view).text = trail?.title
        view.findViewById<TextView>(R.id.subtitle_text_view).text = trail?.desc
        view.findViewById<ElevationProfileView>(R.id.elevation_profile_view).trailId = trailId
        return view
    }

    companion object {
        /**
         * Both the property and newInstance use this key, so the stored id and the one read back
         * always match.
         */
        private const val TRAIL_ID_KEY = "TRAIL_ID"

        fun newInstance(trailId: Int): TrailController =
            TrailController(BundleBuilder(Bundle()).putInt(TRAIL_ID_KEY, trailId).build())
    }
}
