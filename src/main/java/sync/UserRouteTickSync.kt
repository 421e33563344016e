package sync

import app.sync2.SyncJsonMapper
import app.sync2.SyncModel
import com.raltaren.android.model.RouteTick
import com.raltaren.android.model.UserRoute
import org.json.JSONObject

/**
 * Syncs the user's ticks; each tick is kept in the ticks list of its UserRoute.
 */
class UserRouteTickSync : RouteItemSync<RouteTick>(RouteTick::class.java) {
    override fun routeIdOf(item: RouteTick): Int = item.routeId

    override fun attach(route: UserRoute, stored: RouteTick) {
        if (route.ticks.none { it.appId == stored.appId }) route.ticks.add(stored)
        route.updateLastTickDate()
    }

    override fun parseItem(obj: JSONObject): SyncModel = SyncJsonMapper.parseRouteTick(obj)
    override fun toJson(obj: SyncModel): JSONObject = SyncJsonMapper.tickToJson(obj as RouteTick)
}
