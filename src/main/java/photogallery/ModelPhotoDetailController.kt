/*
 * Shows a swipeable photo gallery for one Area or Route and lets the signed-in user rate the photo
 * on screen. onViewBound opens a user Realm and subscribes to the model by id in the main Realm,
 * and each emitted result goes through bindModelPhotos to the pager. Each time the pager binds a
 * photo, the previous rating subscription is disposed and a new one watches the user's stored
 * rating for that photo, switching the star bar between user and community styles. onDetach
 * disposes both subscriptions and then closes the user Realm that the rating query reads from.
 */
package photogallery

import com.squareup.picasso.Callback
import io.reactivex.android.schedulers.AndroidSchedulers

import io.reactivex.disposables.Disposable

import analytics.reportScreen
import android.net.Uri
import android.os.Bundle
import android.view.View
import units.ActivityType
import units.BundleBuilder
import app.common.PhotoCache
import app.common.disposeIfNotDisposed
import app.controller.ContainerController
import app.core.AnalyticsScreen
import app.core.RealmProvider
import app.login.LoginScreenController
import app.photo.detail.PhotoDetailController
import app.photo.detail.PhotoPagerController
import app.photo.model.Owner
import app.photo.model.Photo
import app.photo.model.RatedPhoto
import app.sync2.UserDataWriter
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Area
import com.raltaren.android.model.ModelType
import com.raltaren.android.model.PhotoModel
import com.raltaren.android.model.Route
import com.raltaren.android.model.UserPhotoRating
import io.realm.Realm
import io.realm.kotlin.where
import kotlinx.coroutines.async
import logging.Logger
import net.daldetra.aputils.widget.starview.StarView

class ModelPhotoDetailController(args: Bundle) : PhotoPagerController(args) {
    private val itemId: Int = args.getInt(ARG_ID)
    /**
     * Falls back to Area when the arguments hold no type string; valueOf then needs the stored
     * string to match an enum constant name exactly.
     */
    private val modelType: ModelType = ModelType.valueOf(args.getString(ARG_TYPE, ModelType.Area.toString()))
    private val analyticsScreen = AnalyticsScreen.PhotoGallery

    /**
     * Model query subscription, created once in subscribeToModel and disposed in onDetach.
     */
    private var subscription: Disposable? = null
    /**
     * User Realm, open from onViewBound until onDetach; while it is null, subscribeToUserRating
     * produces no subscription.
     */
    private var realm: Realm? = null
    /**
     * Replaced for every bound photo, so at most one rating stream is live at a time.
     */
    private var ratingSubscription: Disposable? = null

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        // Opened before the model subscription because photos are only bound after the model
        // emits, and binding a photo starts a rating query on this Realm.
        realm = RealmProvider.openUserRealm(AppServices)
        subscribeToModel()

        analyticsScreen.reportScreen(activity)
    }

    /**
     * The Realm flowable emits again whenever the matching rows change, so the gallery is rebound
     * on each update; not-yet-loaded or invalidated results are filtered out, and an empty result
     * leaves the current photos untouched.
     */
    fun subscribeToModel() {
        if (modelType == ModelType.Area) {
            subscription = RealmProvider.getCachedMainRealm(AppServices).where<Area>()
                    .equalTo("id", itemId)
                    .findAllAsync()
                    .asFlowable()
                    .filter { it.isLoaded }
                    .filter { it.isValid }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { Logger.error(it, "Error loading area") }
                    .subscribe { results ->
                        results.firstOrNull()?.let { area ->
                            bindModelPhotos(area)
                        }
                    }
        } else {
            // Every type other than Area is looked up as a Route.
            subscription = RealmProvider.getCachedMainRealm(AppServices).where<Route>()
                    .equalTo("id", itemId)
                    .findAllAsync()
                    .asFlowable()
                    .filter { it.isLoaded }
                    .filter { it.isValid }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { Logger.error(it, "Error loading route") }
                    .subscribe { results ->
                        results.firstOrNull()?.let { route ->
                            bindModelPhotos(route)
                        }
                    }
        }
    }

    /**
     * Subscriptions are disposed before the user Realm is closed, since the rating stream is
     * backed by results from that Realm; any exception is logged rather than rethrown.
     */
    override fun onDetach(view: View) {
        super.onDetach(view)
        try {
            subscription?.disposeIfNotDisposed()
            ratingSubscription?.disposeIfNotDisposed()
            realm?.close()
        } catch (e: Exception) {
            Logger.error(e, "Error cleaning up subscriptions")
        }
    }

    override fun bindPhoto(photo: Photo) {
        try {
            // Disposed first so a late emission for the previous photo cannot overwrite the rating
            // bar of the new one.
            ratingSubscription?.disposeIfNotDisposed()
            super.bindPhoto(photo)

            subscribeToUserRating(photo)
        } catch (e: Exception) {
            Logger.error(e, "Error updating bottom bar")
        }
    }

    override fun updateRating(rating: Float, fromUser: Boolean) {
        // Only user input is saved; values set by the rating subscription arrive with fromUser
        // false and are not written back.
        if (fromUser) {
            currentPhoto?.id?.let { photoId ->
                AppServices.ioScope.async {
                    AppServices.ioScope.async {
                        // A non-null result from savePhotoRating is treated as the error and
                        // logged; nothing is saved when there is no current photo or it has no id.
                        UserDataWriter.savePhotoRating(photoId, rating)
                    }.await()?.let { e ->
                        Logger.error(e, "Error updating user photo rating")
                    }
                }
            }
        }
    }

    override fun toggleInfoPanel() {
        // Require login
        if (AppPreferences.user == null) {
            // If the parent is not a ContainerController, nothing is pushed and the panel stays
            // closed.
            val loginController = LoginScreenController.FACTORY.newInstance(false)
            (parentController as? ContainerController)?.pushController(loginController)
        } else {
            super.toggleInfoPanel()
        }
    }

    override fun createDetailController(): PhotoDetailController {
        // Detail pages of this pager are rendered by ModelPhotoBinder.
        return ModelPhotoBinder()
    }

    fun subscribeToUserRating(userPhoto: Photo) {
        // Captured once per subscription: a RatedPhoto supplies its rating, any other photo falls
        // back to 0.
        val communityRating = (userPhoto as? RatedPhoto)?.rating ?: 0f
        ratingSubscription = realm?.where<UserPhotoRating>()
                ?.equalTo("photoId", userPhoto.id)
                ?.findAllAsync()
                ?.asFlowable()
                ?.filter { it.isLoaded }
                ?.filter { it.isValid }
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({ results ->
                    val userRating = results.firstOrNull()
                    // For example, a stored user rating of 4 shows 4 on both bars in User style,
                    // while no row or a rating of 0 shows the community value, say 3.5, with the
                    // user bar at 0.
                    if (userRating != null && userRating.ratingValue > 0) {
                        ratingBar?.ratingStyle = StarView.RatingStyle.User
                        ratingBar?.rating = userRating.ratingValue
                        userRatingBar?.rating = userRating.ratingValue
                    } else {
                        ratingBar?.ratingStyle = StarView.RatingStyle.Community
                        ratingBar?.rating = communityRating
                        userRatingBar?.rating = 0f
                    }
                }, {
                    Logger.error(it, "Error loading user photo rating")
                })
    }

    override fun setOwner(owner: Owner?) {
        ownerImage?.let { ownerView ->
            var success = false
            val imageUrl = owner?.avatar
            // Skips loading for a null or empty avatar and for the cache's missing-image URL, so
            // those owners get the placeholder below.
            if (!imageUrl.isNullOrEmpty() && PhotoCache.getMissingImageUrl() != imageUrl) {
                try {
                    val uri = Uri.parse(imageUrl)
                    PhotoCache.picasso
                            .load(uri)
                            .placeholder(R.drawable.photo_placeholder)
                            .into(ownerView, object : Callback {
                                override fun onSuccess() {
                                }

                                override fun onError() {
                                    Logger.debug("ModelPhotoDetailController Picasso load failed for $uri")
                                }
                            })
                    // Set once the load is queued, not when it finishes; later load failures only
                    // reach onError, and the Picasso placeholder stays visible.
                    success = true
                } catch (e: Exception) {
                    Logger.error(e)
                }
            }

            // No usable avatar: show the placeholder
            if (!success) {
                ownerView.setImageResource(R.drawable.photo_placeholder)
            }
        }
    }

    fun bindModelPhotos(model: PhotoModel) {
        // Photos from the model are set first, even when the list is empty.
        setPhotos(model.images)

        // When load returns empty, model might just have a primary photo.
        // set that as the only photo
        if (model is Route && model.images.size == 0) {
            model.primaryImage?.let { image ->
                setPhotos(listOf(image))
            }
        }
    }

    class ModelPhotoBinder : PhotoDetailController() {

        /**
         * Loads the Climb-type URL of the photo; a null photo clears the view so no earlier image
         * remains, and no placeholder is used here.
         */
        override fun onPhotoChanged(photo: Photo?) {
            detailImage?.let { imageView ->
                if (photo != null) {
                    val uri = Uri.parse(photo.imageUrl(ActivityType.Climb))
                    PhotoCache.picasso
                            .load(uri)
                            .into(imageView, object : Callback {
                                override fun onSuccess() {
                                }

                                override fun onError() {
                                    Logger.debug("ModelPhotoDetailController Picasso load failed for $uri")
                                }
                            })
                } else {
                    imageView.setImageDrawable(null)
                }
            }
        }
    }


    companion object {
        val ARG_ID = "ID"
        val ARG_TYPE = "TYPE"

        /**
         * The type is stored as its label and read back with valueOf in the constructor, while the
         * photo index goes under a literal key with no constant here.
         */
        fun newInstance(id: Int, modelType: ModelType, photoIndex: Int): ModelPhotoDetailController {
            return ModelPhotoDetailController(BundleBuilder(Bundle())
                    .putInt(ARG_ID, id)
                    .putString(ARG_TYPE, modelType.label)
                    .putInt("PHOTO_INDEX", photoIndex)
                    .build())
        }
    }
}
