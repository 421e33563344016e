package app.sync2

import logging.Logger
import android.location.Location
import app.core.RealmProvider
import com.raltaren.android.AppServices
import com.raltaren.android.model.ModelType
import com.raltaren.android.model.Route
import com.raltaren.android.model.RouteTodo
import com.raltaren.android.model.UserLocation
import com.raltaren.android.model.UserPhotoRating
import com.raltaren.android.model.UserRoute
import com.raltaren.android.model.UserSyncType
import com.raltaren.android.model.toUserRoute
import java.util.Date

/**
 * Utility methods for writing user data to Realm.
 *
 * These methods operate on the user Realm and request a sync through [SyncManager].
 */
object UserDataWriter {

    /**
     * Saves a user's location for a model.
     *
     * @param modelId The ID of the model
     * @param modelType The type of the model
     * @param location The location data
     * @return The original exception if any occurred
     */
    fun saveUserLocation(modelId: Int, modelType: ModelType, location: Location): Exception? {
        RealmProvider.openUserRealm(AppServices).use { realm ->
            try {
                // The lookup and the write share one transaction, so the choice between update and
                // insert matches what gets written.
                realm.beginTransaction()

                // Check if we need to update an existing location
                val existingLocation = realm
                    .where(UserLocation::class.java)
                    .equalTo("modelId", modelId)
                    .equalTo("rawModelType", modelType.name)
                    .findFirst()

                if (existingLocation != null) {
                    existingLocation.accuracy = location.accuracy.toDouble()
                    existingLocation.lat = location.latitude
                    existingLocation.lon = location.longitude
                    existingLocation.lastModified = Date()
                } else {
                    val newLocation = UserLocation()
                    newLocation.accuracy = location.accuracy.toDouble()
                    newLocation.lat = location.latitude
                    newLocation.lon = location.longitude
                    newLocation.modelId = modelId
                    newLocation.modelType = modelType
                    newLocation.lastModified = Date()
                    realm.insert(newLocation)
                }

                realm.commitTransaction()
                // Sync is requested only after a successful commit.
                SyncManager.syncType(UserSyncType.UserLocations)
            } catch (e: Exception) {
                // The exception is returned, not thrown. finally still cancels an open transaction
                // before use closes the realm.
                return e
            } finally {
                // Still in a transaction only if commit was not reached.
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
            }
        }

        return null
    }

    /**
     * Updates a user's rating for a photo.
     *
     * @param photoId The ID of the photo being voted on
     * @param ratingValue The rating the photo received
     * @return Any exception that took place during the update
     */
    fun savePhotoRating(photoId: Int, ratingValue: Float): Exception? {
        RealmProvider.openUserRealm(AppServices).use { realm ->
            try {
                // The lookup and the write share one transaction; only the first rating with this
                // photoId is updated.
                realm.beginTransaction()

                // Check if we need to update
                val userPhotoRating = realm
                    .where(UserPhotoRating::class.java)
                    .equalTo("photoId", photoId)
                    .findFirst()

                if (userPhotoRating != null) {
                    userPhotoRating.ratingValue = ratingValue
                    userPhotoRating.lastModified = Date()
                } else {
                    val newUserPhotoRating = UserPhotoRating()
                    newUserPhotoRating.photoId = photoId
                    newUserPhotoRating.ratingValue = ratingValue
                    newUserPhotoRating.lastModified = Date()
                    realm.insert(newUserPhotoRating)
                }

                realm.commitTransaction()
                // Sync is requested only after a successful commit.
                SyncManager.syncType(UserSyncType.PhotoRatings)
            } catch (e: Exception) {
                return e
            } finally {
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
            }
        }

        return null
    }

    /**
     * Toggle the todo state for a route.
     *
     * State transitions:
     * - No todo → a new todo is added to the todo list
     * - New → null (cancel, remove from todo list)
     * - Other states → PendingDelete (mark for deletion on next sync)
     * - PendingDelete → Synced (cancel deletion)
     *
     * @param routeId The route ID to toggle
     * @return The exception if any occurred
     */
    fun toggleTodo(routeId: Int): Exception? {
        RealmProvider.openUserRealm(AppServices).use { realm ->
            RealmProvider.openMainRealm(AppServices).use { mainRealm ->
                try {
                    // The user realm is checked first. Otherwise the main realm Route is
                    // converted. If neither has the route, nothing is written, no sync is
                    // requested and null is returned.
                    var route = realm.where(UserRoute::class.java).equalTo("id", routeId).findFirst()
                    if (route == null) {
                        val mainRoute = mainRealm.where(Route::class.java).equalTo("id", routeId).findFirst()
                        route = if (mainRoute != null) mainRoute.toUserRoute() else null
                    }

                    if (route != null) {
                        realm.beginTransaction()

                        val todo = route.todo
                        val results = realm
                            .where(UserRoute::class.java)
                            .isNotNull("todo")
                            .sort("todo.sortPosition")
                            .findAll()
                        val highestTodoRoute = results.firstOrNull()
                        val topSortPosition = highestTodoRoute?.todo?.sortPosition ?: 0

                        if (todo != null && todo.syncState === SyncState.PendingDelete) {
                            // Un-pend this todo for deletion
                            todo.syncState = SyncState.Synced
                            todo.sortPosition = topSortPosition - 1
                            todo.lastModified = Date()
                        } else if (todo == null) {
                            val newRouteTodo = RouteTodo()
                            // Set before copying so the stored todo gets the position and route
                            newRouteTodo.sortPosition = topSortPosition - 1
                            newRouteTodo.routeId = routeId
                            val realmTodo = realm.copyToRealm(newRouteTodo)
                            route.todo = realmTodo
                            realm.insertOrUpdate(route)
                        } else if (todo.syncState !== SyncState.PendingDelete) {
                            if (todo.syncState === SyncState.New) {
                                // It was never synced; just remove it
                                todo.deleteFromRealm()
                                route.todo = null
                                realm.insertOrUpdate(route)
                            } else {
                                // Mark this todo for deletion
                                todo.syncState = SyncState.PendingDelete
                                todo.lastModified = Date()
                            }
                        }

                        // Sync is requested only after a successful commit.
                        realm.commitTransaction()

                        // Request a sync via SyncManager
                        SyncManager.syncType(UserSyncType.Todos)
                    }
                } catch (e: Exception) {
                    Logger.error(e, "Error toggling todo")
                    return e
                } finally {
                    // Only the user realm has a transaction here; both realms are then closed by
                    // the nested use blocks.
                    if (realm.isInTransaction) {
                        realm.cancelTransaction()
                    }
                }
            }
        }

        return null
    }
}
