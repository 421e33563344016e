package app.sync2

import app.core.RealmProvider
import com.raltaren.android.AppServices
import com.raltaren.android.model.Route
import com.raltaren.android.model.UserRoute
import net.daldetra.aputils.api.ApiError
import org.json.JSONException

/**
 * Provides utility methods for computing differences between sync responses and local data.
 */
abstract class RouteSyncDiff : BaseSyncHandler() {

    /**
     * Fetch user route objects for the given IDs.
     *
     * @param ids Route IDs to fetch
     * @return Map of id -> UserRoute
     */
    @Throws(ApiError::class)
    fun fetchUserRoutes(ids: List<Int>): Map<Int, UserRoute> {
        // An empty ID list returns at once, without a network request.
        if (ids.isEmpty()) return emptyMap()
        val routes = AppServices.createApi().getUserRoutes(ids)
        return routes.associateBy { it.id }
    }

    /**
     * Collect route IDs from the new and updated items of a sync response that exist
     * neither as a Route nor as a UserRoute locally.
     *
     * @param response The parsed sync response
     * @return List of route IDs with no local route data
     */
    @Throws(JSONException::class)
    fun collectIds(response: SyncResponse): List<Int> {
        // Collect IDs from new items
        val newItemIds = (0 until response.newItems.length()).map {
            // getInt throws JSONException if an item has no numeric "routeId", which aborts the
            // whole collection.
            response.newItems.getJSONObject(it).getInt("routeId")
        }

        // Collect IDs from updated items
        val updatedItemIds = (0 until response.updatedItems.length()).map {
            response.updatedItems.getJSONObject(it).getInt("routeId")
        }

        // A set, so an ID in both new and updated items is queried and returned once. Example: new
        // [5, 7] and updated [7] give {5, 7}.
        val allIds = (newItemIds + updatedItemIds).toSet()

        // IDs that already have route data locally
        val routeIdsWithData = if (allIds.isNotEmpty()) {
            // Neither realm is opened when there are no IDs. Route lives in the main realm,
            // UserRoute in the user realm; an ID found in either one counts as present locally.
            RealmProvider.openMainRealm(AppServices).use { realm ->
                realm.where(Route::class.java)
                    .`in`("id", allIds.toTypedArray())
                    .findAll()
                    .map { it.id }
                    .toSet()
            }
        } else emptySet()

        val userRouteIdsWithData = if (allIds.isNotEmpty()) {
            RealmProvider.openUserRealm(AppServices).use { realm ->
                realm.where(UserRoute::class.java)
                    .`in`("id", allIds.toTypedArray())
                    .findAll()
                    .map { it.id }
                    .toSet()
            }
        } else emptySet()

        // Return IDs that don't have route data locally
        return (allIds - (routeIdsWithData.union(userRouteIdsWithData))).toList()
    }

}
