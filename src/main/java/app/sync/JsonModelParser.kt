/*
 * Converts server JSON into model instances. Each method fills a fresh object inside apply.
 * Required fields use get calls, which throw JSONException when a key is missing or mistyped.
 * Optional fields use opt calls, which fall back to an empty string, 0 or NaN. parseRoute nests
 * parseImage, parseImage and parseTick nest parseUser, and parseTick and parseComment both hand
 * their userRating block to applyRating.
 */
package app.sync

import app.common.TextKeys
import com.raltaren.android.model.AccessNote
import com.raltaren.android.model.Area
import com.raltaren.android.model.Comment
import com.raltaren.android.model.Image
import com.raltaren.android.model.MpUser
import com.raltaren.android.model.Package
import com.raltaren.android.model.PackageHeader
import com.raltaren.android.model.PackageRef
import com.raltaren.android.model.Route
import com.raltaren.android.model.Tick
import com.raltaren.android.model.Trail
import com.raltaren.android.model.UserRouteRatingSettable
import com.raltaren.android.model.thinPoints
import org.json.JSONObject
import java.util.Date

/**
 * Parses server JSON into model objects. Each method takes a [JSONObject] (and, where needed,
 * the [PackageRef] the resulting object belongs to) and returns a populated model instance.
 */
object JsonModelParser {

    /**
     * Every key is required, so a user object missing any of the four aborts the enclosing image
     * or tick parse with a JSONException.
     */
    fun parseUser(obj: JSONObject): MpUser = MpUser().apply {
        id = obj.getInt("id")
        firstName = obj.getString("first")
        lastName = obj.getString("last")
        avatar = obj.getString("avatar")
    }

    fun parseImage(obj: JSONObject, pkg: PackageRef): Image = Image().apply {
        id = obj.getInt("id")
        title = obj.optString("text")
        packageRef = pkg
        obj.optJSONObject("user")?.let { owner = parseUser(it) }
        // Each size block is optional, but once a block is present its url, w and h keys are all
        // required.
        obj.optJSONObject("sizes")?.let { sizes ->
            sizes.optJSONObject("thumb")?.let {
                caption = it.getString("url")
                thumbWidth = it.getInt("w")
                thumbHeight = it.getInt("h")
            }
            sizes.optJSONObject("medium")?.let {
                credit = it.getString("url")
                width = it.getInt("w")
                height = it.getInt("h")
            }
        }
        ratingCount = obj.getInt("scoreCount")
        rating = obj.getDouble("scoreAvg").toFloat()
        // optInt yields 0 for a missing key, and the check below turns that 0 into null, so an
        // explicit id of 0 also ends up null.
        tmpUserId = obj.optInt("tmpUserId")
        if (tmpUserId == 0) {
            tmpUserId = null
        }
    }

    fun parseRoute(obj: JSONObject, pkg: PackageRef): Route = Route().apply {
        id = obj.getInt("id")
        parentId = obj.getInt("parentId")
        positionInArea = obj.optInt("positionInArea")
        title = obj.getString("title")
        fa = obj.optString("fa")
        description = obj.optString("description")
        type = obj.getString("type")
        grade = obj.optString("rating")
        // optDouble returns NaN for a missing key, so stars becomes Float.NaN rather than 0.
        stars = obj.optDouble("stars").toFloat()
        numVotes = obj.optInt("numVotes")
        numPitches = obj.optInt("numPitches")
        heightValue = obj.optInt("height")
        packageRef = pkg
        photoCount = obj.optInt("ratingRock")
        favoriteCount = obj.optInt("ratingBoulder")
        priority = obj.optInt("ratingIce")
        height = obj.optInt("ratingMixed")
        order = obj.optInt("ratingAid")
        ratingCount = obj.optInt("ratingSnow")
        summary = obj.optString("ratingSafety")
        popularity = obj.optDouble("popularity").toFloat()
        sortTitle = TextKeys.sortKey(title)
        val accessNotes = obj.getJSONArray("accessNotes")
        // For an empty array the range is 0..-1, which has no elements, so no ids are added; the
        // accessNotes array itself is required and throws if absent.
        for (i in 0..(accessNotes.length() - 1)) {
            accessNoteIds.add(accessNotes.getInt(i))
        }
        obj.optJSONObject("firstPhoto")?.let {
            primaryImage = parseImage(it, pkg)
        }
    }

    fun parseTick(obj: JSONObject, pkg: PackageRef): Tick = Tick().apply {
        dateString = obj.optString("dateString")
        packageRef = pkg
        comment = obj.optString("comment")
        leadStyle = obj.optString("leadStyle")
        style = obj.optString("style")
        pitches = obj.optInt("pitches")
        obj.optJSONObject("user")?.let { user = parseUser(it) }
        // The rating fields are written onto the tick itself through the UserRouteRatingSettable
        // setters.
        obj.optJSONObject("userRating")?.let { applyRating(it, this) }
    }

    fun parseArea(obj: JSONObject, pkg: PackageRef): Area = Area().apply {
        id = obj.getInt("id")
        parentId = obj.optInt("parentId")
        title = obj.getString("title")
        numRoutes = obj.optInt("numRoutes")
        numRock = obj.optInt("numRock")
        numMixed = obj.optInt("numMixed")
        numTrad = obj.optInt("numTrad")
        numTR = obj.optInt("numTR")
        numSport = obj.optInt("numSport")
        numBoulder = obj.optInt("numBoulder")
        numAid = obj.optInt("numAid")
        numIce = obj.optInt("numIce")
        numAlpine = obj.optInt("numAlpine")
        x = obj.optInt("x")
        y = obj.optInt("y")
        packageRef = pkg
        // optDouble gives NaN for a missing count, so popularity becomes Float.NaN rather than 0.
        popularity = obj.optDouble("pageViewsMonthly").toFloat()
        sortTitle = TextKeys.sortKey(title)
        photoCount = obj.optInt("photoCount")
        // The climate text is kept as its UTF-8 bytes, the default charset of Kotlin's
        // toByteArray, while classics is stored as the raw JSONArray.
        climate = obj.getString("climate").toByteArray()
        classicsJson = obj.getJSONArray("classics")
        val accessNotes = obj.getJSONArray("accessNotes")
        for (i in 0..(accessNotes.length() - 1)) {
            accessNoteIds.add(accessNotes.getInt(i))
        }
    }

    fun parseComment(obj: JSONObject, pkg: PackageRef): Comment = Comment().apply {
        // The server value is in seconds and Date expects milliseconds, so 60 becomes 60000 ms.
        date = Date(obj.getLong("date") * 1000L)
        comment = obj.optString("comment")
        packageRef = pkg
        obj.optJSONObject("userRating")?.let { applyRating(it, this) }
    }

    fun parseTrail(obj: JSONObject, pkg: PackageRef): Trail = Trail().apply {
        id = obj.getInt("id")
        packageRef = pkg
        title = obj.getString("title")
        desc = obj.getString("description")
        pointsData = obj.optString("points")?.toByteArray()
        length = obj.getInt("length")
        ascent = obj.getDouble("ascent").toFloat()
        descent = obj.getDouble("descent").toFloat()
        // The first thinned point sets x and y, and the extremes set the rest: for points (2,5)
        // and (8,1), l=2, r=8, b=1 and t=5. With no points, all six stay unchanged.
        val trailPoints = thinPoints()
        if (trailPoints.isNotEmpty()) {
            x = trailPoints.first().x
            y = trailPoints.first().y
            val xs = trailPoints.map { it.x }
            val ys = trailPoints.map { it.y }
            l = xs.min()
            r = xs.max()
            b = ys.min()
            t = ys.max()
        }
    }

    /**
     * The build date comes from the caller rather than the JSON, and intl is true only for the
     * exact value 1, so 0 and 2 both give false.
     */
    fun parsePackage(obj: JSONObject, buildDate: Date): Package = Package().apply {
        createdDate = buildDate
        id = obj.getInt("id")
        title = obj.getString("title")
        size = obj.getInt("size")
        x = obj.getInt("x")
        y = obj.getInt("y")
        intl = obj.getInt("intl") == 1
        numRoutes = obj.optInt("numRoutes")
    }

    /**
     * buildDate is scaled from seconds to milliseconds as in parseComment; all three keys are
     * required.
     */
    fun parsePackageHeader(obj: JSONObject): PackageHeader =
        PackageHeader(obj.getInt("id"), Date(obj.getLong("buildDate") * 1000), obj.getLong("numLines"))

    fun parseAccessNote(obj: JSONObject, pkg: PackageRef): AccessNote = AccessNote().apply {
        id = obj.getInt("id")
        details = obj.getString("details")
        note = obj.getString("note")
        packageRef = pkg
    }

    /**
     * Every key here is optional, so a missing score becomes Float.NaN, a missing safety becomes
     * an empty string and the integer fields become 0, overwriting earlier values on the target.
     */
    fun applyRating(rating: JSONObject, target: UserRouteRatingSettable) {
        target.ratingValue = rating.optDouble("score").toFloat()
        target.summary = rating.optString("safety")
        target.ratingCount = rating.optInt("snow")
        target.height = rating.optInt("mixed")
        target.photoCount = rating.optInt("rock")
        target.priority = rating.optInt("ice")
        target.order = rating.optInt("aid")
        target.favoriteCount = rating.optInt("boulder")
    }
}
