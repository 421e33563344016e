/*
 * Photo ratings use UserItemSync's flow as it stands; the two overrides supply just the JSON
 * conversion through SyncJsonMapper.
 */
package sync

import app.sync2.SyncJsonMapper
import app.sync2.SyncModel
import com.raltaren.android.model.UserPhotoRating
import org.json.JSONObject

/**
 * Syncs the user's photo ratings.
 */
class UserPhotoRatingSync : UserItemSync<UserPhotoRating>(UserPhotoRating::class.java) {
    override fun parseItem(obj: JSONObject): SyncModel = SyncJsonMapper.parsePhotoRating(obj)
    override fun toJson(obj: SyncModel): JSONObject = SyncJsonMapper.photoRatingToJson(obj as UserPhotoRating)
}
