/*
 * Row view for a bookmarked area. bind looks up the Area matching the bookmark's areaId and shows
 * its title, and the separator is exposed for the adapter to toggle.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import app.core.RealmProvider
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Area
import com.raltaren.android.model.AreaBookmark

class AreaBookmarkViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.area_bookmark_item)) {
  private val titleView: TextView = itemView.findViewById(R.id.title_text_view)
  val separator: View = itemView.findViewById(R.id.bottom_separator)

  fun bind(areaBookmark: AreaBookmark) {
    // The area is read from the cached main Realm on every bind, keyed by areaId.
    val area = RealmProvider.getCachedMainRealm(AppServices).where(Area::class.java).equalTo("id", areaBookmark.areaId).findFirst()
    // When no Area matches the id, the title view is left as it was.
    if (area != null) {
      titleView.text = area.title
    }
  }
}
