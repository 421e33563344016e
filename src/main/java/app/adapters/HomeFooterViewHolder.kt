/*
 * Inflates the home footer layout into a row and looks up its five buttons once, when the holder
 * is built. The adapter can then attach click handlers on every bind without searching the view
 * tree again.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import com.raltaren.android.R

class HomeFooterViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.home_footer_item)) {

    /**
     * Typed as plain View because only click listeners are ever set on these.
     */
    val findMoreButton: View = itemView.findViewById(R.id.find_more_button)
    val rateButton: View = itemView.findViewById(R.id.rate_button)
    val feedbackButton: View = itemView.findViewById(R.id.feedback_button)
    val settingsButton: View = itemView.findViewById(R.id.settings_button)
    val aboutButton: View = itemView.findViewById(R.id.about_button)
}
