/*
 * Converts between the server's sync JSON and the local model objects in both directions. Each
 * parse method creates a fresh model, fills the shared id and lastModified through readBase, and
 * then reads its own keys. Each toJson method starts from baseToJson and adds its type's keys.
 * Times travel as whole seconds, while local Dates hold milliseconds. Keys read with get methods
 * throw JSONException when absent, while opt keys fall back to 0, NaN or an empty string.
 */
package app.sync2

import com.raltaren.android.model.ModelType
import com.raltaren.android.model.RouteTick
import com.raltaren.android.model.RouteTodo
import com.raltaren.android.model.TickStyle
import com.raltaren.android.model.UserLocation
import com.raltaren.android.model.UserPhotoRating
import com.raltaren.android.model.UserRoute
import com.raltaren.android.model.UserRouteRating
import org.json.JSONObject
import java.util.Date

object SyncJsonMapper {

    /**
     * Throws JSONException if id or lastModified is missing or not a number; if lastModified
     * fails, the model keeps the id already set.
     */
    fun readBase(model: SyncModel, obj: JSONObject) {
        model.id = obj.getInt("id")
        // The multiplication by 1000L is done in Long, so large second counts don't overflow Int;
        // 90 seconds becomes 90000 ms.
        model.lastModified = Date(obj.getInt("lastModified") * 1000L)
    }

    fun parsePhotoRating(obj: JSONObject): UserPhotoRating {
        val rating = UserPhotoRating()
        readBase(rating, obj)
        rating.photoId = obj.getInt("photoId")
        // The score arrives as a double and is narrowed to Float.
        rating.ratingValue = obj.getDouble("score").toFloat()
        return rating
    }

    fun parseRouteRating(obj: JSONObject): UserRouteRating {
        val rating = UserRouteRating()
        readBase(rating, obj)
        rating.routeId = obj.getInt("routeId")
        // When the nested rating object is absent, every field below keeps its model default. When
        // it is present, missing keys read as 0, the summary as empty and the score as NaN.
        obj.optJSONObject("rating")?.let {
            rating.photoCount = it.optInt("rock")
            rating.favoriteCount = it.optInt("boulder")
            rating.priority = it.optInt("ice")
            rating.height = it.optInt("mixed")
            rating.order = it.optInt("aid")
            rating.ratingCount = it.optInt("snow")
            rating.summary = it.optString("safety", "")
            rating.ratingValue = it.optDouble("score").toFloat()
        }

        return rating
    }

    fun parseRouteTick(obj: JSONObject): RouteTick {
        val tick = RouteTick()
        readBase(tick, obj)
        tick.routeId = obj.getInt("routeId")
        tick.comment = obj.optString("comment")
        obj.optString("style")?.let { tick.styleValue = TickStyle.fromServer(it) }
        obj.optString("leadStyle")?.let { tick.leadStyleValue = TickStyle.fromServer(it) }
        tick.pitches = obj.optInt("pitches")
        tick.dateString = obj.optString("dateString")
        return tick
    }

    fun parseRouteTodo(obj: JSONObject): RouteTodo {
        val todo = RouteTodo()
        readBase(todo, obj)
        todo.sortPosition = obj.getInt("sortPosition")
        todo.routeId = obj.getInt("routeId")
        return todo
    }

    fun parseUserLocation(obj: JSONObject): UserLocation {
        val loc = UserLocation()
        readBase(loc, obj)
        loc.modelId = obj.getInt("modelId")
        loc.accuracy = obj.getDouble("accuracy")
        loc.lat = obj.getDouble("lat")
        loc.lon = obj.getDouble("lon")
        // Uses the same seconds-to-milliseconds scaling as readBase.
        loc.date = Date(obj.getInt("date") * 1000L)
        // valueOf throws IllegalArgumentException for any name that isn't an exact ModelType
        // constant.
        // The namespace that locationToJson puts in front of the name (Climb\Area) is dropped first.
        loc.modelType = ModelType.valueOf(obj.getString("modelType").substringAfterLast("\\"))
        return loc
    }

    fun parseUserRoute(obj: JSONObject): UserRoute {
        val route = UserRoute()
        // Only id is read from the base fields; lastModified is not set here.
        route.id = obj.getInt("id")
        route.parentIds = obj.getString("parentIds")
        route.parents = obj.getString("parents")
        route.title = obj.getString("title")
        route.type = obj.getString("type")
        // An empty numPitches string gives 0; any other non-numeric text throws
        // NumberFormatException.
        route.numPitches = if (obj.getString("numPitches").isNotEmpty()) obj.getString("numPitches").toInt() else 0
        route.ratingValue = obj.getDouble("scoreAvg").toFloat()
        route.numVotes = obj.getInt("scoreCount")
        // packageId is set only when a package object is present, and is 0 if that object has no
        // id.
        obj.optJSONObject("package")?.let {
            route.packageId = it.optInt("id")
        }
        obj.optJSONObject("rating")?.let {
            route.photoCount = it.optInt("rock")
            route.favoriteCount = it.optInt("boulder")
            route.priority = it.optInt("ice")
            route.height = it.optInt("mixed")
            route.order = it.optInt("aid")
            route.ratingCount = it.optInt("snow")
            route.summary = it.optString("safety", "")
        }
        return route
    }

    fun baseToJson(model: SyncModel): JSONObject {
        val obj = JSONObject()
        obj.put("id", model.id)
        // Integer division drops the milliseconds, so 1500 ms is sent as 1. A round trip through
        // readBase therefore loses sub-second precision.
        obj.put("lastModified", model.lastModified.time / 1000L)
        obj.put("appId", model.appId)
        return obj
    }

    fun tickToJson(tick: RouteTick): JSONObject {
        val obj = baseToJson(tick)
        obj.put("routeId", tick.routeId)
        obj.put("dateString", tick.dateString)
        // A null style is sent as an empty string rather than being left out.
        obj.put("style", tick.styleValue?.serverName() ?: "")
        obj.put("leadStyle", tick.leadStyleValue?.serverName() ?: "")
        obj.put("notes", tick.comment ?: "")
        obj.put("numPitches", tick.pitches)
        return obj
    }

    fun todoToJson(todo: RouteTodo): JSONObject {
        val obj = baseToJson(todo)
        obj.put("routeId", todo.routeId)
        obj.put("sortPosition", todo.sortPosition)
        return obj
    }

    fun locationToJson(location: UserLocation): JSONObject {
        val obj = baseToJson(location)
        obj.put("modelId", location.modelId)
        obj.put("lat", location.lat)
        obj.put("lon", location.lon)
        obj.put("accuracy", location.accuracy)
        obj.put("date", location.date.time / 1000L)
        // Area maps to Climb\Area, and every other ModelType maps to Climb\Route.
        obj.put("modelType", if (location.modelType == ModelType.Area) "Climb\\Area" else "Climb\\Route")
        return obj
    }

    fun photoRatingToJson(photoRating: UserPhotoRating): JSONObject {
        val obj = baseToJson(photoRating)
        obj.put("photoId", photoRating.photoId)
        // The Float rating is truncated to Int, so 3.7 is sent as 3.
        obj.put("score", photoRating.ratingValue.toInt())
        return obj
    }

    fun routeRatingToJson(rating: UserRouteRating): JSONObject {
        val obj = baseToJson(rating)
        obj.put("routeId", rating.routeId)
        val ratingValues = JSONObject()
        ratingValues.put("rock", rating.photoCount)
        ratingValues.put("aid", rating.order)
        ratingValues.put("ice", rating.priority)
        ratingValues.put("mixed", rating.height)
        ratingValues.put("snow", rating.ratingCount)
        ratingValues.put("boulder", rating.favoriteCount)
        ratingValues.put("safety", rating.summary)
        // The score is truncated the same way as in photoRatingToJson; the other values go out
        // under the same nested keys that parseRouteRating reads.
        ratingValues.put("score", rating.ratingValue.toInt())
        obj.put("rating", ratingValues)
        return obj
    }

}
