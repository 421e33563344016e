/*
 * Single-row adapter that shows a feedback footer and forwards taps on it to the listener given at
 * construction. Every view type gets the same footer holder.
 */
package app.adapters

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.raltaren.android.R

import app.common.inflateView

class FeedbackFooterAdapter(private val listener: FooterClickListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    override fun getItemCount(): Int = 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        if (holder is FeedbackFooterHolder)
        {
            // The listener is set on each bind, so a recycled footer view reports taps to this
            // adapter's listener.
            holder.itemView.setOnClickListener { listener.onFooterClick() }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        return FeedbackFooterHolder(parent)
    }

    inner class FeedbackFooterHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(parent.inflateView(R.layout.feedback_footer_item))
}
