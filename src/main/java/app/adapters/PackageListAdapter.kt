/*
 * Shows packages in a RecyclerView, reusing PackageAdapter's package rows and adding either a
 * single loading or error row or a header above the packages. The PackageListState set through
 * setState drives the item count, the view type and the binding together. In header states, one
 * row is added at index 0, and binding shifts positions back by one before handing them to the
 * base adapter. Update taps from package rows go to updateListener.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.raltaren.android.R

class PackageListAdapter(
    listener: PackageActionListener,
    val updateListener: PackageUpdateListener
) : PackageAdapter(listener) {
    /**
     * These ids link getItemViewType to onCreateViewHolder, so each must stay distinct for the
     * right holder to be built.
     */
    enum class PackageViewType(val viewType: Int) {
        Loading(101),
        Error(102),
        NearbyHeader(103),
        Package(104),
        PackageBookmarkHeader(105)
    }

    enum class PackageListState {
        Loading,
        Error,
        Packages,
        NearbyPackages,
        Bookmarks
    }

    /**
     * Starts as Packages, so only plain package rows show until setState is called.
     */
    private var state: PackageListState = PackageListState.Packages

    override fun getItemCount(): Int = when(state) {
        PackageListState.Loading -> 1
        // One extra row for the header, so 5 packages give 6 rows.
        PackageListState.NearbyPackages, PackageListState.Bookmarks -> super.getItemCount() + 1
        PackageListState.Packages -> super.getItemCount()
        PackageListState.Error -> 1
    }

    override fun getItemViewType(position: Int): Int = when(state) {
        PackageListState.Loading -> PackageViewType.Loading.viewType
        PackageListState.Error -> PackageViewType.Error.viewType
        PackageListState.NearbyPackages -> when (position) {
            0 -> PackageViewType.NearbyHeader.viewType
            else -> PackageViewType.Package.viewType
        }
        PackageListState.Packages -> PackageViewType.Package.viewType
        PackageListState.Bookmarks -> when (position) {
            0 -> PackageViewType.PackageBookmarkHeader.viewType
            else -> PackageViewType.Package.viewType
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, superPosition: Int) {
        // Header rows shift the underlying list positions by one
        val position = when (state) {
            PackageListState.Loading, PackageListState.Packages, PackageListState.Error -> superPosition
            PackageListState.NearbyPackages, PackageListState.Bookmarks -> when {
                // In Bookmarks, row 1 binds package 0 and row 3 binds package 2. The header at row
                // 0 also binds with position 0, so it is told apart below by its holder type.
                superPosition > 0 -> superPosition - 1
                else -> superPosition
            }
        }
        super.onBindViewHolder(holder, position)
        // Only the first package row shows its top separator, because position has already been
        // shifted past any header.
        when(holder) {
            is PackageItemHolder -> holder.topSeparator.visibility = when(position) { 0 -> View.VISIBLE; else -> View.GONE }
            is BookmarkHeaderHolder -> holder.titleView.text = holder.itemView.resources.getText(R.string.downloaded_areas_title)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            // Package rows pass their update taps straight on to updateListener.
            PackageViewType.Package.viewType -> PackageItemHolder(parent, { packageId -> updateListener.onPackageUpdateRequested(packageId) })
            PackageViewType.Loading.viewType -> LoadingHolder(parent)
            PackageViewType.Error.viewType -> ErrorHolder(parent)
            PackageViewType.NearbyHeader.viewType -> NearbyTitleHolder(parent)
            PackageViewType.PackageBookmarkHeader.viewType -> BookmarkHeaderHolder(parent)
            else -> throw IllegalArgumentException("Unknown view type")
        }
    }

    fun setState(value: PackageListState) {
        state = value
        // A state change can alter the row count and every view type, so the whole list is
        // refreshed.
        notifyDataSetChanged()
    }

    fun release() = clearSubscriptions()
}
