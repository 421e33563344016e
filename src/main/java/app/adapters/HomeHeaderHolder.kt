/*
 * Holds the home screen header row: it inflates the header layout, finds the buttons and login
 * texts an adapter binds, and, as a MapHolder, supplies a map view that is built in code when the
 * holder is created.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import app.map3.MapHolder
import com.raltaren.android.R
import com.raltaren.android.map.MapView

class HomeHeaderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.home_header_item)), MapHolder {

    override val map: MapView
    val newsButton: View = itemView.findViewById(R.id.news_button)
    val forumButton: View = itemView.findViewById(R.id.forum_button)
    val searchButton: View = itemView.findViewById(R.id.search_button)
    val todoTickButton: View = itemView.findViewById(R.id.todo_tick_button)
    val mapOverlayButton: View = itemView.findViewById(R.id.map_overlay_button)
    val logInTitleView: TextView = itemView.findViewById(R.id.log_in_title_text_view)
    val loginSubtitleView: TextView = itemView.findViewById(R.id.login_subtitle_text_view)
    val loginImageView: ImageView = itemView.findViewById(R.id.login_image_view)

    /**
     * map has no initializer, so it is assigned here; adding it at child index 0 puts it beneath
     * the other children of the map_button frame, which are drawn over it.
     */
    init {
        map = MapView.createMapView(itemView.context)
        val mapBody =  itemView.findViewById<FrameLayout>(R.id.map_button)
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        map.layoutParams = layoutParams
        mapBody.addView(map, 0)
    }
}
