// The server stand-in written for this project (the app's back end can't be had): the climbing
// content. The package catalog, the package files (the gzip chunk stream units.PackageReader reads,
// built from the data set in the order sync.PackageSyncTask installs it), photos, route info and
// ticks (with what users have synced: their ticks and ratings), and the photo and avatar images.
package server

import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sinh

class Content(
    private val data: DataSet,
    private val accounts: Accounts,
    private val userData: UserData,
    private val baseUrl: () -> String
) {
    private val packageFiles = HashMap<Int, ByteArray>()
    private val images = HashMap<String, ByteArray>()

    /** getPackageList: {"lastBuild", "packages": [{id, title, size, x, y, intl, numRoutes}]}. */
    fun catalog(): JSONObject {
        val packages = JSONArray()
        data.packages.forEach { pkg ->
            val id = pkg.getInt("id")
            packages.put(
                JSONObject().put("id", id).put("title", pkg.getString("title"))
                    .put("size", packageFile(id)!!.size)
                    .put("x", pkg.getInt("x")).put("y", pkg.getInt("y"))
                    .put("intl", if (pkg.getBoolean("intl")) 1 else 0)
                    .put("numRoutes", topAreas(id).sumOf { data.routesUnder(it).size })
            )
        }
        return JSONObject().put("lastBuild", data.lastBuild).put("packages", packages)
    }

    private fun topAreas(packageId: Int) = data.areas.filter { it.getInt("packageId") == packageId && it.optInt("parentId") == 0 }

    /** getPackageData: the package file, built once (the data build is fixed). Null for an unknown id. */
    @Synchronized
    fun packageFile(id: Int): ByteArray? {
        packageFiles[id]?.let { return it }
        if (data.packages.none { it.getInt("id") == id }) return null
        return buildPackage(id).also { packageFiles[id] = it }
    }

    /**
     * The header, then users and access notes (areas and routes link to them), areas parents first,
     * each area's routes after it, and trails. An area or route record is followed by two more
     * chunks: its thumbnail bytes (none here) and the JSON array of its comments.
     */
    private fun buildPackage(packageId: Int): ByteArray {
        val areas = topAreas(packageId).flatMap { data.subtree(it) }
        val routes = areas.flatMap { area ->
            data.routes.filter { it.getInt("areaId") == area.getInt("id") }.sortedBy { it.optInt("positionInArea") }
        }
        val notes = data.accessNotes.filter { it.getInt("packageId") == packageId }
        val trails = data.trails.filter { it.getInt("packageId") == packageId }
        val userIds = sortedSetOf<Int>()
        (areas + routes).forEach { model ->
            model.optInt("userId").takeIf { it != 0 }?.let { userIds.add(it) }
            model.getJSONArray("comments").objects().forEach { userIds.add(it.getInt("userId")) }
        }
        routes.forEach { route -> data.photosOfRoute(route.getInt("id")).firstOrNull()?.let { userIds.add(it.getInt("userId")) } }

        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { gzip ->
            val header = JSONObject().put("id", packageId).put("buildDate", data.lastBuild)
                .put("numLines", userIds.size + notes.size + areas.size + routes.size + trails.size)
            gzip.chunk(PACKAGE, header)
            userIds.forEach { gzip.chunk(USER, accounts.userJson(it)!!) }
            notes.forEach { gzip.chunk(ALERT, JSONObject().put("id", it.getInt("id")).put("details", it.getString("details")).put("note", it.getString("note"))) }
            areas.forEach { area ->
                gzip.chunk(AREA, areaRecord(area))
                gzip.chunk(IMAGES, ByteArray(0))
                gzip.chunk(COMMENTS, area.getJSONArray("comments").toString().toByteArray())
            }
            routes.forEach { route ->
                gzip.chunk(ROUTE, routeRecord(route))
                gzip.chunk(IMAGES, ByteArray(0))
                gzip.chunk(COMMENTS, route.getJSONArray("comments").toString().toByteArray())
            }
            trails.forEach { gzip.chunk(TRAIL, trailRecord(it)) }
        }
        return out.toByteArray()
    }

    private fun OutputStream.chunk(type: Int, json: JSONObject) = chunk(type, json.toString().toByteArray())

    /** 8-byte little-endian length, 8-byte little-endian type, then the data. */
    private fun OutputStream.chunk(type: Int, bytes: ByteArray) {
        for (value in longArrayOf(bytes.size.toLong(), type.toLong())) {
            for (i in 0 until 8) write(((value shr (8 * i)) and 0xff).toInt())
        }
        write(bytes)
    }

    private fun areaRecord(area: JSONObject): JSONObject {
        val routes = data.routesUnder(area)
        fun count(vararg types: String) = routes.count { route ->
            route.getString("type").split(",").map { it.trim() }.any { it in types }
        }
        val record = JSONObject().put("id", area.getInt("id"))
        area.optInt("parentId").takeIf { it != 0 }?.let { record.put("parentId", it) }
        return record.put("title", area.getString("title"))
            .put("numRoutes", routes.size)
            .put("numRock", count("Trad", "Sport", "TR"))
            .put("numMixed", count("Mixed"))
            .put("numTrad", count("Trad"))
            .put("numTR", count("TR"))
            .put("numSport", count("Sport"))
            .put("numBoulder", count("Boulder"))
            .put("numAid", count("Aid"))
            .put("numIce", count("Ice"))
            .put("numAlpine", count("Alpine"))
            .put("x", area.getInt("x")).put("y", area.getInt("y"))
            .put("pageViewsMonthly", area.optInt("pageViewsMonthly"))
            .put("photoCount", data.photosOfArea(area).size)
            .put("climate", area.optJSONObject("climate")?.toString() ?: "")
            .put("classics", area.getJSONArray("classics"))
            .put("accessNotes", area.getJSONArray("accessNotes"))
            .put("userId", area.optInt("userId"))
    }

    private fun routeRecord(route: JSONObject): JSONObject {
        val record = JSONObject(route.toString())
        record.remove("areaId")
        record.remove("comments")
        record.remove("ticks")
        record.put("parentId", route.getInt("areaId"))
        data.photosOfRoute(route.getInt("id")).firstOrNull()?.let {
            // The installer links the photo's owner through tmpUserId.
            record.put("firstPhoto", imageJson(it, withScores = false).put("tmpUserId", it.getInt("userId")))
        }
        return record
    }

    /**
     * The points get their distance from the point before (metres on the ground: Mercator metres
     * times cos(latitude)), grade in percent and a grade index 0-19 (2 % a step); the trail its
     * length, ascent and descent.
     */
    private fun trailRecord(trail: JSONObject): JSONObject {
        val given = trail.getJSONArray("points")
        val points = JSONArray()
        var length = 0.0
        var ascent = 0.0
        var descent = 0.0
        for (i in 0 until given.length()) {
            val p = given.getJSONArray(i)
            val (x, y, elevation) = Triple(p.getDouble(0), p.getDouble(1), p.getDouble(2))
            if (i == 0) {
                points.put(JSONArray().put(x.toInt()).put(y.toInt()).put(elevation).put(0).put(JSONObject.NULL).put(JSONObject.NULL))
                continue
            }
            val before = given.getJSONArray(i - 1)
            val scale = cos(atan(sinh(y / EARTH_RADIUS)))
            val dist = hypot(x - before.getDouble(0), y - before.getDouble(1)) * scale
            val rise = elevation - before.getDouble(2)
            val grade = if (dist > 0) rise / dist * 100 else 0.0
            length += dist
            if (rise > 0) ascent += rise else descent -= rise
            points.put(
                JSONArray().put(x.toInt()).put(y.toInt()).put(elevation).put(dist.roundToInt())
                    .put((grade * 10).roundToInt() / 10.0).put(minOf(19, (abs(grade) / 2).toInt()))
            )
        }
        return JSONObject().put("id", trail.getInt("id")).put("title", trail.getString("title"))
            .put("description", trail.getString("description"))
            .put("points", points.toString())
            .put("length", length.roundToInt()).put("ascent", ascent).put("descent", descent)
    }

    /** Image JSON as JsonModelParser.parseImage reads it; withScores adds the users' synced ratings. */
    private fun imageJson(photo: JSONObject, withScores: Boolean): JSONObject {
        val id = photo.getInt("id")
        val sizes = JSONObject()
        for (size in listOf("thumb", "medium")) {
            val wh = photo.getJSONArray(size)
            sizes.put(size, JSONObject().put("url", "${baseUrl()}/photos/$id/$size.jpg").put("w", wh.getInt(0)).put("h", wh.getInt(1)))
        }
        val scores = if (withScores) userData.all("photoRatings").map { it.second }.filter { it.getInt("photoId") == id }.map { it.getDouble("score") } else emptyList()
        val (average, count) = combine(photo.getDouble("scoreAvg"), photo.getInt("scoreCount"), scores)
        return JSONObject().put("id", id).put("text", photo.getString("text")).put("sizes", sizes)
            .put("scoreCount", count).put("scoreAvg", average)
    }

    /** The average of count votes at average, with more votes added. */
    private fun combine(average: Double, count: Int, more: List<Double>): Pair<Double, Int> {
        val total = count + more.size
        return (if (total == 0) 0.0 else (average * count + more.sum()) / total) to total
    }

    /** getPhotos (areaId or routeId): the photos of the area and everything in it, or of the route. */
    fun photos(params: Map<String, String>): JSONArray {
        val photos = params["areaId"]?.toIntOrNull()?.let { id -> data.area(id)?.let { data.photosOfArea(it) } ?: emptyList() }
            ?: params["routeId"]?.toIntOrNull()?.let { data.photosOfRoute(it) }
            ?: throw ApiFailure(400, "missing parameter areaId or routeId")
        return JSONArray(photos.map { photo ->
            imageJson(photo, withScores = true).also { json -> accounts.userJson(photo.getInt("userId"))?.let { json.put("user", it) } }
        })
    }

    /** getRouteInfo (routeIds "12,34"): the routes the server knows, as SyncJsonMapper.parseUserRoute reads them. */
    fun routeInfo(params: Map<String, String>): JSONArray {
        val ids = (params["routeIds"] ?: "").split(",").mapNotNull { it.trim().toIntOrNull() }
        val ratings = userData.all("routeRatings").map { it.second }
        return JSONArray(ids.mapNotNull { data.route(it) }.map { route ->
            val id = route.getInt("id")
            val chain = data.areaChain(route.getInt("areaId"))
            val scores = ratings.filter { it.getInt("routeId") == id }.map { it.getJSONObject("rating").getDouble("score") }
            val (average, count) = combine(route.optDouble("stars", 0.0), route.optInt("numVotes"), scores)
            val rating = JSONObject()
            listOf("Rock", "Boulder", "Ice", "Mixed", "Aid", "Snow").forEach { rating.put(it.lowercase(), route.optInt("rating$it")) }
            JSONObject().put("id", id)
                .put("parentIds", chain.joinToString(",") { it.getInt("id").toString() })
                .put("parents", chain.joinToString(",") { it.getString("title").replace(",", "&#44;") })
                .put("title", route.getString("title"))
                .put("type", route.getString("type"))
                .put("numPitches", route.optInt("numPitches").takeIf { it != 0 }?.toString() ?: "")
                .put("scoreAvg", average).put("scoreCount", count)
                .put("package", JSONObject().put("id", data.packageOfRoute(route)))
                .put("rating", rating.put("safety", route.optString("ratingSafety")))
        })
    }

    /** getTicks (routeId): the route's public ticks and the ticks users have synced, newest first. */
    fun ticks(params: Map<String, String>): JSONArray {
        val routeId = params.requiredInt("routeId")
        val ticks = ArrayList<JSONObject>()
        data.route(routeId)?.optJSONArray("ticks")?.objects()?.forEach { tick ->
            val json = JSONObject(tick.toString())
            json.remove("userId")
            accounts.userJson(tick.getInt("userId"))?.let { json.put("user", it) }
            ticks.add(json)
        }
        val ratings = userData.all("routeRatings").filter { it.second.getInt("routeId") == routeId }
        userData.all("ticks").filter { it.second.getInt("routeId") == routeId }.forEach { (userId, tick) ->
            val json = JSONObject().put("dateString", tick.getString("dateString")).put("comment", tick.getString("comment"))
                .put("style", tick.getString("style")).put("leadStyle", tick.getString("leadStyle")).put("pitches", tick.getInt("pitches"))
            accounts.userJson(userId)?.let { json.put("user", it) }
            ratings.firstOrNull { it.first == userId }?.let { json.put("userRating", it.second.getJSONObject("rating")) }
            ticks.add(json)
        }
        return JSONArray(ticks.sortedByDescending { it.getString("dateString") })
    }

    /** A photo's image: a drawn gradient of the photo's size. */
    @Synchronized
    fun photoFile(id: Int, size: String): ByteArray? {
        val photo = data.photo(id) ?: return null
        val wh = photo.optJSONArray(size) ?: return null
        return images.getOrPut("photo $id $size") { jpeg(wh.getInt(0), wh.getInt(1), id) }
    }

    @Synchronized
    fun avatarFile(userId: Int): ByteArray? {
        accounts.user(userId) ?: return null
        return images.getOrPut("avatar $userId") { jpeg(64, 64, userId) }
    }

    private fun jpeg(width: Int, height: Int, seed: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val hue = seed * 47 % 360
        for (y in 0 until height) {
            val light = 230 - 150 * y / height
            val rgb = java.awt.Color.HSBtoRGB(hue / 360f, 0.5f, light / 255f)
            for (x in 0 until width) image.setRGB(x, y, rgb)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    companion object {
        // Chunk types: the app's app.sync.EntityType values.
        private const val PACKAGE = 1
        private const val AREA = 2
        private const val ROUTE = 3
        private const val IMAGES = 4
        private const val COMMENTS = 5
        private const val ALERT = 7
        private const val USER = 9
        private const val TRAIL = 10
        private const val EARTH_RADIUS = 6378137.0
    }
}
