/*
 * Holds one photo row inflated from photo_item and exposes no views of its own.
 */
package app.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import com.raltaren.android.R

class PhotoViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.photo_item))
