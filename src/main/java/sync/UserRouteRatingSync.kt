/*
 * Plugs route ratings into RouteItemSync: a rating's routeId picks its UserRoute, attach makes it
 * that route's rating, and SyncJsonMapper converts to and from JSON.
 */
package sync

import app.sync2.SyncJsonMapper
import app.sync2.SyncModel
import com.raltaren.android.model.UserRoute
import com.raltaren.android.model.UserRouteRating
import org.json.JSONObject

/**
 * Syncs the user's route ratings; each rating is the routeRating of its UserRoute.
 */
class UserRouteRatingSync : RouteItemSync<UserRouteRating>(UserRouteRating::class.java) {
    override fun routeIdOf(item: UserRouteRating): Int = item.routeId

    override fun attach(route: UserRoute, stored: UserRouteRating) {
        // Assigning replaces any rating the route already held, so each route keeps one.
        route.routeRating = stored
    }

    override fun parseItem(obj: JSONObject): SyncModel = SyncJsonMapper.parseRouteRating(obj)
    override fun toJson(obj: SyncModel): JSONObject = SyncJsonMapper.routeRatingToJson(obj as UserRouteRating)
}
