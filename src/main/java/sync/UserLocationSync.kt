package sync

import app.sync2.SyncJsonMapper
import app.sync2.SyncModel
import com.raltaren.android.model.UserLocation
import org.json.JSONObject

/**
 * Syncs the user's locations (the places the user set for areas and routes).
 */
class UserLocationSync : UserItemSync<UserLocation>(UserLocation::class.java) {
    override fun parseItem(obj: JSONObject): SyncModel = SyncJsonMapper.parseUserLocation(obj)
    override fun toJson(obj: SyncModel): JSONObject = SyncJsonMapper.locationToJson(obj as UserLocation)
}
