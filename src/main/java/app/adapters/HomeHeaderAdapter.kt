/*
 * Supplies the single home-screen header row, which holds a map, news, forum, search, profile and
 * near-me buttons, a search slide show and a login area. onCreateViewHolder sets the row height.
 * onBindViewHolder wires every click to the HomeHeaderListener and lays out the login area for the
 * current login state. Location and login state live in fields: setLoginState redraws the row,
 * while setLocation recenters the map of the last bound holder directly, without rebinding.
 */
package app.adapters

import logging.Logger
import android.location.Location
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.common.PhotoCache
import app.common.dpToPx
import app.map.toCoreLocation
import com.raltaren.android.AppPreferences
import com.raltaren.android.R
import com.raltaren.android.map.MapView
import com.raltaren.android.widget.SearchSlideShowView
import com.squareup.picasso.Callback

class HomeHeaderAdapter(private val headerHeight: Int, val listener: HomeHeaderListener) : RecyclerView.Adapter<ViewHolder>() {

    enum class LoginState {
        LoggedIn, NotLoggedIn
    }

    /**
     * Set on each bind and read by setLocation; while it is still null, setLocation only stores
     * the location.
     */
    private var mapView: MapView? = null

    override fun getItemCount(): Int {
        return 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = HomeHeaderHolder(parent)

        // At least 400dp tall, otherwise two thirds of the given header height
        holder.itemView.layoutParams.also {
            // With headerHeight 1200, 1200 * 0.67 = 804, and toInt truncates any fraction, so the
            // row is 804 tall unless 400dp converts to more.
            it.height = maxOf(400.dpToPx(), (headerHeight * 0.67).toInt())
            // Reassigning the params makes the view apply the new height.
            holder.itemView.layoutParams = it
        }

        return holder
    }

    private var location: Location? = null
    /**
     * Stays NotLoggedIn until setLoginState is called.
     */
    private var loginState = LoginState.NotLoggedIn

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder is HomeHeaderHolder) {
            mapView = holder.map

            holder.newsButton.setOnClickListener { listener.onNewsClicked() }
            holder.forumButton.setOnClickListener { listener.onForumClicked() }
            holder.searchButton.setOnClickListener { listener.onSearchRequested() }
            holder.todoTickButton.setOnClickListener { listener.onProfileClicked() }
            holder.mapOverlayButton.setOnClickListener { listener.onNearMeMapClicked() }

            // The slide show sits inside the search button's layout, so it is looked up from that
            // view, and tapping a photo also requests search.
            val slideShowView = holder.searchButton.findViewById<SearchSlideShowView>(R.id.search_slide_show_view)
            slideShowView.listener = object : SearchSlideShowView.Listener {
                override fun onPhotoClick() {
                    listener.onSearchRequested()
                }
            }

            // Clicking the caption selects the photo currently shown
            holder.searchButton.findViewById<View>(R.id.caption_view).setOnClickListener {
                // currentPhoto is passed as it is, because the listener accepts a null photo.
                listener.onSlideShowPhotoSelected(slideShowView.currentPhoto)
            }

            holder.searchButton.findViewById<View>(R.id.search_icon_button).setOnClickListener {
                listener.onSearchRequested()
            }

            // Logged out: the avatar is hidden, the login title is shown and the subtitle uses the
            // smaller footnote size. getDimension returns pixels, which is why the size is set
            // with COMPLEX_UNIT_PX.
            if (loginState == LoginState.NotLoggedIn) {
                holder.loginImageView.visibility = View.GONE
                holder.logInTitleView.visibility = View.VISIBLE
                holder.loginSubtitleView.text = holder.itemView.context.resources.getString(R.string.login_home_subtitle)
                holder.loginSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.itemView.context.resources.getDimension(R.dimen.footnote_text))
            } else {

                // Same avatar logic as the comments list, but here an exception clears foundImage,
                // so the default picture is shown.
                var foundImage = false

                val user = AppPreferences.user
                if (user != null) {
                    val url = user.avatarUrl
                    if (url != null && url.isNotEmpty()) {
                        if (PhotoCache.getMissingImageUrl() == url) {
                            foundImage = false
                        } else {
                            try {
                                val uri = Uri.parse(url)
                                PhotoCache.picasso.load(uri)
                                        .placeholder(R.drawable.profpic_male_default)
                                        .into(holder.loginImageView, HomeHeaderLoadCallback(uri))
                                foundImage = true
                            } catch (e: Exception) {
                                Logger.error(e)

                                // Fall back to default
                                foundImage = false
                            }
                        }
                    }
                }

                if (!foundImage) {
                    holder.loginImageView.setImageResource(R.drawable.profpic_male_default)
                }

                holder.loginImageView.visibility = View.VISIBLE
                holder.logInTitleView.visibility = View.GONE
                holder.loginSubtitleView.text = holder.itemView.context.resources.getString(R.string.login_home_subtitle_logged_in)
                holder.loginSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.itemView.context.resources.getDimension(R.dimen.subhead_text))
            }

            // Recenters on the stored location at each bind, so a location set before the first
            // bind still takes effect.
            location?.apply {
                holder.map.centerOnLocation(toCoreLocation(), true, true)
            }
        }
    }

    /**
     * Stores the location and, if a header has been bound, recenters its map at once. A null
     * location is stored but leaves the map where it is.
     */
    fun setLocation(location: Location?) {
        this.location = location

        this.location?.apply {
            mapView?.apply {
                centerOnLocation(toCoreLocation(), true, true)
            }
        }
    }

    /**
     * Rebinds the header so the login area switches between its logged-in and logged-out layouts.
     */
    fun setLoginState(loginState: LoginState) {
        this.loginState = loginState
        notifyDataSetChanged()
    }

    /**
     * Picasso callback that only logs the avatar URI when a load fails.
     */
    class HomeHeaderLoadCallback(private val uri: Uri) : Callback {

        override fun onSuccess() {
        }

        override fun onError() {
            Logger.debug("HomeHeaderAdapter Picasso load failed for "+uri)
        }
    }
}
