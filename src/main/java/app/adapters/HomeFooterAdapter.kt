/*
 * Shows a single footer row of five buttons in a RecyclerView and turns each button tap into a
 * call on the supplied HomeFooterListener. onCreateViewHolder builds a HomeFooterViewHolder.
 * onBindViewHolder then attaches one private click handler per button, which ignores the tapped
 * view and calls the matching listener method.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class HomeFooterAdapter(private val listener: HomeFooterListener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Fixed at one row, so the only position ever bound is 0.
     */
    override fun getItemCount(): Int = 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders of any other type are left unbound. The listeners are set again on every bind,
        // replacing the earlier ones.
        if (holder is HomeFooterViewHolder) {
            holder.findMoreButton.setOnClickListener(::onFindMoreClick)
            holder.rateButton.setOnClickListener(::onRateClick)
            holder.feedbackButton.setOnClickListener(::onFeedbackClick)
            holder.settingsButton.setOnClickListener(::onSettingsClick)
            holder.aboutButton.setOnClickListener(::onAboutClick)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return HomeFooterViewHolder(parent)
    }

    private fun onFindMoreClick(v: View) {
        listener.onFindMore()
    }

    private fun onRateClick(v: View) {
        listener.onRate()
    }

    private fun onFeedbackClick(v: View) {
        listener.onFeedback()
    }

    private fun onSettingsClick(v: View) {
        listener.onSettings()
    }

    private fun onAboutClick(v: View) {
        listener.onAbout()
    }
}
