// The server stand-in written for this project (the app's back end can't be had): the made-up data
// set it serves, read from the JSON files in stubs/server/data (each an object whose list sits under
// one key). The records keep the field names of the server's answers where they are the same.
package server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class DataSet(private val dir: File) {
    private fun read(name: String, key: String): List<JSONObject> =
        JSONObject(File(dir, name).readText()).getJSONArray(key).objects()

    private val catalog = JSONObject(File(dir, "packages.json").readText())

    /** This data build is made when the server starts: its time in epoch seconds. */
    val lastBuild: Long = System.currentTimeMillis() / 1000
    val packages = catalog.getJSONArray("packages").objects()
    val areas = read("areas.json", "areas")
    val routes = read("routes.json", "routes")
    val users = read("users.json", "users")
    val photos = read("photos.json", "photos")
    val accessNotes = read("access-notes.json", "accessNotes")
    val trails = read("trails.json", "trails")
    val synonyms: JSONArray = JSONObject(File(dir, "synonyms.json").readText()).getJSONArray("synonyms")
    val auth = JSONObject(File(dir, "auth.json").readText())

    fun area(id: Int) = areas.firstOrNull { it.getInt("id") == id }
    fun route(id: Int) = routes.firstOrNull { it.getInt("id") == id }
    fun photo(id: Int) = photos.firstOrNull { it.getInt("id") == id }

    fun childAreas(id: Int) = areas.filter { it.optInt("parentId") == id }

    /** The area and every area below it, parents before children. */
    fun subtree(area: JSONObject): List<JSONObject> =
        listOf(area) + childAreas(area.getInt("id")).flatMap { subtree(it) }

    fun routesUnder(area: JSONObject): List<JSONObject> {
        val ids = subtree(area).map { it.getInt("id") }.toSet()
        return routes.filter { it.getInt("areaId") in ids }
    }

    /** Root first, the area itself last. */
    fun areaChain(areaId: Int): List<JSONObject> {
        val chain = ArrayList<JSONObject>()
        var current = area(areaId)
        while (current != null) {
            chain.add(0, current)
            current = current.optInt("parentId").takeIf { it != 0 }?.let { area(it) }
        }
        return chain
    }

    fun packageOfRoute(route: JSONObject) = area(route.getInt("areaId"))?.getInt("packageId") ?: 0

    /** Photos of the area and of everything below it, or of the route. */
    fun photosOfArea(area: JSONObject): List<JSONObject> {
        val areaIds = subtree(area).map { it.getInt("id") }.toSet()
        val routeIds = routesUnder(area).map { it.getInt("id") }.toSet()
        return photos.filter { it.optInt("areaId") in areaIds || it.optInt("routeId") in routeIds }
    }

    fun photosOfRoute(routeId: Int) = photos.filter { it.optInt("routeId") == routeId }
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
