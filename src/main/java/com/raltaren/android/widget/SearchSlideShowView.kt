package com.raltaren.android.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.common.PhotoCache
import app.common.shuffle
import logging.Logger
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.ModelType
import com.squareup.picasso.MemoryPolicy
import com.synnapps.carouselview.CarouselView
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import weakref.reference
import java.util.Scanner

/**
 * Home-screen carousel of photos bundled in assets. The title and location text follow whichever
 * page is selected.
 */
class SearchSlideShowView : FrameLayout {

  constructor(context: Context) : super(context) { initialize() }
  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { initialize() }
  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
  : super(context, attrs, defStyleAttr) { initialize() }

  var listener: Listener? = null
  var photos = emptyList<SlideShowPhoto>()
  /** Get the photo currently being displayed */
  val currentPhoto: SlideShowPhoto? get() {
    // Returns null instead of throwing when photos is empty or currentPosition is outside it.
    return try { photos[currentPosition] }
    catch (e: Exception) { null}
  }

  /** The layout items, set once the layout is inflated */
  lateinit var carouselView: CarouselView
  lateinit var titleTextView: TextView
  lateinit var locationTextView: TextView
  var currentPosition = 0

  fun initialize() {
  }

  /** Load the list of photos */
  fun loadPhotos(): List<SlideShowPhoto> {
    val builder = mutableListOf<SlideShowPhoto>()
    context.assets.open("home_photos/home_photos.json").use { inputStream ->
      try {
        // Create a scanner to read the file as a single string
        val scanner = Scanner(inputStream).useDelimiter("\\A")
        // The \A delimiter matches only at the start of input, so next() returns the whole file.
        // An empty file yields "", which JSONArray rejects and the catch logs.
        val jsonString = if (scanner.hasNext()) scanner.next() else ""
        // Create a json array from the file
        val jsonArray = JSONArray(jsonString)
        // Iterate through the objects in the array
        for (i in 0..(jsonArray.length()-1)) {
          // A missing key or wrong type ends the loop, but photos added before the failure are
          // still returned.
          val jsonObject = jsonArray.getJSONObject(i)
          // Get some basic information from the json
          val type = if (jsonObject.getString("type") == "route") ModelType.Route else ModelType.Area
          val id = jsonObject.getInt("id")
          val packageId = jsonObject.getInt("packageId")
          val imageType = jsonObject.getString("image_type")
          val title = jsonObject.getString("title")
          val location = jsonObject.getString("location")
          // Create a slide show photo and add it to the list
          builder.add(SlideShowPhoto(id, packageId, type, imageType, title, location))
        }
      }
      // This would happen if the file was corrupted or if the format was unexpected
      catch (e: Exception) { Logger.error(e, "Error parsing photo file") }
    }
    // This is empty when nothing parsed. A missing asset throws from open(), which is outside the
    // try, so it is not caught here.
    return builder
  }

  override fun onFinishInflate() {
    super.onFinishInflate()

    // Get the view references
    carouselView = findViewById(R.id.carsoul_view)
    titleTextView = findViewById(R.id.title_text_view)
    locationTextView = findViewById(R.id.location_text_view)

    val weakReference = this.reference()

    // Load the photos asynchronously
    AppServices.mainScope.launch {
      // Load the photos and wait for the result
      val photos = AppServices.ioScope.async { loadPhotos() }.await()
      // Pass the list to the view
      weakReference.get()?.updatePhotos(photos)
    }

  }

  /** Update the list of photos with the provided list and set it within the Carsoul view */
  fun updatePhotos(photos: List<SlideShowPhoto>) {
    // The image listener and updatePosition read this.photos, so they index the stored list rather
    // than the argument.
    this.photos = shuffle(photos.toMutableList())
    // Set the listener that loads each page's photo into its image view
    carouselView.setImageListener { position, imageView ->
      // Load the photo
      val photo = this.photos[position]
      // A view not yet laid out reports 0, so the sizing call is skipped until both sides are
      // positive.
      val carouselWidth = carouselView.width
      val carouselHeight = carouselView.height
      // Load the image
      var request = PhotoCache.picasso.load(photo.imageUrl)
      // Resize the image
      if (carouselWidth > 0 && carouselHeight > 0) request = request.resize(carouselWidth, carouselHeight)
      // Add the image to the image view
      request.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(imageView)
    }
    // Set the page count
    carouselView.pageCount = photos.size
    // Listen for pages becoming selected
    carouselView.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(state: Int) {}
      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
      override fun onPageSelected(position: Int) {
        // Update the title and location when the page changes
        this@SearchSlideShowView.updatePosition(position)
      }
    })
    // Listen for the image being clicked
    carouselView.setImageClickListener { _ ->
      listener?.onPhotoClick()
    }
    // Populate the title and location with the first entry in the list
    updatePosition(0)
  }

  /** Update the current position for the Carsoul to the provided index and update the title and location text views */
  fun updatePosition(position: Int) {
    // Get the photo reference and update the TextViews
    val photo = photos[position]
    // photos[position] throws for any index outside the list, including 0 on an empty list.
    titleTextView.text = photo.title
    locationTextView.text = photo.location
    currentPosition = position
  }

  /**
   * Called for a tap on any slide. No position is passed, so read currentPhoto.
   */
  interface Listener {
    fun onPhotoClick()
  }

  /** SlideShowPhoto class that defines the information stored for each of the photos */
  data class SlideShowPhoto(
      val id: Int,
      val packageId: Int,
      val type: ModelType,
      private val imageType: String,
      val title: String,
      val location: String
  ) {
    val imageUrl: String get() = "file:///android_asset/home_photos/${id}.$imageType"
  }

}
