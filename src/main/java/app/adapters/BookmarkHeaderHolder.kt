/*
 * Holds a bookmark header row inflated from its own layout, and exposes the title text view so an
 * adapter can set the header text.
 */
package app.adapters

import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.raltaren.android.R

import app.common.inflateView

class BookmarkHeaderHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(parent.inflateView(R.layout.home_package_bookmark_header))
{
    val titleView: TextView = itemView.findViewById(R.id.title_text_view)
}
