/*
 * Holds the buttons of an area header row inflated from area_header_buttons_item. Each view is
 * looked up once when the holder is built, so binding code can set listeners without calling
 * findViewById again. The holder also keeps the parent ViewGroup it was inflated into.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import com.raltaren.android.R

class AreaHeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.area_header_buttons_item)) {

    val parentGroup = parent

    val navButton: Button = this.itemView.findViewById(R.id.area_nav_button)
    val mapButton: Button = this.itemView.findViewById(R.id.area_map_button)
    val bookmarkButton: ImageButton = this.itemView.findViewById(R.id.bookmark_area_button)
    val shareButton: ImageButton = this.itemView.findViewById(R.id.share_button)
    val buttonContainer: View = this.itemView.findViewById(R.id.button_container)
}
