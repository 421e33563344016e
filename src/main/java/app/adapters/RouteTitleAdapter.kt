/*
 * Shows a single header row for one route: rating text, grade, pitch and height details, a star
 * rating, vote text and the primary photo loaded through Picasso. The stars show the user's own
 * rating when it is above zero and the community average otherwise. updateUserRating can change
 * the user rating after binding, either directly on the last bound holder or by refreshing the
 * row. Taps on the photo reach RouteClickListener only after the image has loaded.
 */
package app.adapters

import android.net.Uri
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.PhotoCache
import app.common.formatNumber
import app.common.inflateView
import com.raltaren.android.AppPreferences
import com.raltaren.android.R
import com.raltaren.android.model.Route
import com.raltaren.android.model.UserRoute
import com.raltaren.android.model.joinRatings
import com.raltaren.android.widget.RouteTitleView
import logging.Logger
import net.daldetra.aputils.widget.starview.StarView
import units.ActivityType
import units.FormatStyle
import units.MeasurementFormatter
import units.MeasurementType
import com.squareup.picasso.Callback
import java.util.Locale

class RouteTitleAdapter(private val route: Route, val listener: RouteClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  /**
   * Zero means there is no user rating, which makes bindRating fall back to the community average.
   */
  private var userRating: Float = 0f
  private val communityRating: Float = route.averageRating

  /**
   * Last holder passed to onBindViewHolder, reused to update the stars without a full rebind.
   */
  private var boundHolder: RouteTitleViewHolder? = null

  override fun getItemCount(): Int {
    return 1
  }

  fun updateUserRating(route: UserRoute?) {
    if(route != null) {
      // A null route leaves the stored rating unchanged, while a missing route rating counts as 0
      // and switches the stars to the community average.
      val newRating = route.routeRating?.ratingValue ?: 0f
      userRating = newRating
      // Update the rating in the bound holder directly; without one, refresh the item
      val holder = boundHolder
      if(holder == null) {
        notifyItemChanged(0)
      } else {
        holder.bindRating(newRating, communityRating)
      }
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (holder is RouteTitleViewHolder) {
      boundHolder = holder

      holder.ratingText.text = route.joinRatings()

      // Splits the grades on commas and rejoins them with a comma and a space, so "A,B" becomes
      // "A, B".
      var detailText = route.gradeDescription.split(',').joinToString(", ")
      if (route.numPitches > 0) {
        val pitches = holder.itemView.context.resources.getQuantityString(R.plurals.route_pitches, route.numPitches, formatNumber(route.numPitches))
        detailText += " • $pitches"
      }
      if (route.heightValue > 0) {
        // Converts feet to metres before formatting, so 100 becomes 30.48; the elevation formatter
        // then applies the user's measurement system.
        val familiarHeight = route.heightValue * 0.3048
        detailText += " • ${MeasurementFormatter(MeasurementType.Elevation, AppPreferences.measurementSystem, FormatStyle.Short, emptyList()).formatValue(familiarHeight, true, 0, 0)}"
      }
      holder.infoText.text = detailText

      holder.bindRating(userRating, route.averageRating)
      // Formats the average rating minus one to one decimal place, so 4.2 gives "3.2"; numVotes
      // picks the plural form.
      val votes = String.format(Locale.getDefault(), "%1.1f", route.averageRating - 1)
      holder.votesText.text = holder.itemView.context.resources.getQuantityString(R.plurals.route_votes, route.numVotes, votes, route.numVotes)

      val primaryImage = route.primaryImage
      (holder.itemView as? RouteTitleView)?.updateImage(primaryImage)

      // Each bind resets the view to the placeholder with CENTER_INSIDE, and the callback switches
      // it to CENTER_CROP once the photo loads.
      holder.imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
      holder.imageView.setImageResource(R.drawable.photo_placeholder)

      primaryImage?.let { photo ->
        val imageUri = Uri.parse(photo.imageUrl(ActivityType.Climb))
        val imageId = photo.id
        // The callback captures this holder and this image id, so the click listener is tied to
        // the right image.
        PhotoCache.picasso.load(imageUri).into(holder.imageView, RouteImageCallback(holder, this, imageId, imageUri))
      }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
    return RouteTitleViewHolder(parent)
  }

  class RouteTitleViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.route_title_item)) {
    val imageView: ImageView = itemView.findViewById(R.id.route_primary_image_view)
    val ratingText: TextView = itemView.findViewById(R.id.rating_text_view)
    val infoText: TextView = itemView.findViewById(R.id.info_text_view)
    private val starView: StarView = itemView.findViewById(R.id.stars_view)
    val votesText: TextView = itemView.findViewById(R.id.votes_text_view)

    /**
     * Both branches set the style and the value together, so the stars never show a user rating in
     * community style or the reverse.
     */
    fun bindRating(userRating: Float, communityRating: Float) {
      if(userRating > 0) {
        starView.ratingStyle = StarView.RatingStyle.User
        starView.rating = userRating
      } else {
        starView.ratingStyle = StarView.RatingStyle.Community
        starView.rating = communityRating
      }
    }
  }

  class RouteImageCallback(private val holder: RecyclerView.ViewHolder, private val adapter: RouteTitleAdapter,
                           private val imageId: Int, private val uri: Uri) : Callback {
    override fun onSuccess() {
      (holder as RouteTitleViewHolder).imageView.scaleType = ImageView.ScaleType.CENTER_CROP;
      holder.imageView.setOnClickListener { adapter.listener.onRouteImageClick(imageId) }
    }

    override fun onError() {
      // On failure the placeholder stays, and this callback adds no click listener to the image.
      Logger.debug("RouteTitleAdapter.onBindViewHolder Picasso load failed for $uri")
    }
  }
}
