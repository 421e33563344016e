// The server stand-in written for this project (the app's back end can't be had): the users' own
// data that syncData keeps: to-dos, ticks, route ratings, photo ratings and user locations, per user
// and type, in memory. Items are kept in the form the app's SyncJsonMapper.parse* reads.
package server

import org.json.JSONArray
import org.json.JSONObject

class UserData(private val accounts: Accounts) {
    private class Item(val id: Int, val userId: Int, val type: String, var appId: String, var json: JSONObject, val created: Long) {
        var changed = created
        var deleted = false
    }

    private val items = ArrayList<Item>()
    private var nextId = 1

    /**
     * One sync pass of one type (SyncTask): stores the client's new, updated and deleted items and
     * answers with the server ids of its new ones (mapping: appId → id), plus the items of this user
     * that changed since `since` by other calls: new, updated, and the ids of deleted ones. Without
     * `since` (the first sync) every item of the type is new.
     */
    @Synchronized
    fun sync(params: Map<String, String>): JSONObject {
        val userId = accounts.checkUser(params).getInt("id")
        val type = params.required("type")
        if (type !in TYPES) throw ApiFailure(400, "unknown sync type $type")
        val since = params["since"]?.toLong()
        val now = nowSeconds()
        fun live() = items.filter { it.userId == userId && it.type == type && !it.deleted }
        val touched = HashSet<Int>()
        val mapping = JSONObject()

        for (sent in JSONArray(params["new"] ?: "[]").objects()) {
            val appId = sent.optString("appId")
            val json = stored(type, sent)
            val key = naturalKey(type, json)
            // The same item sent again, or a second one for the same route/photo/place, updates the one kept.
            val item = live().firstOrNull { (appId.isNotEmpty() && it.appId == appId) || (key != null && naturalKey(type, it.json) == key) }
                ?.also { it.json = json; it.changed = now }
                ?: Item(nextId++, userId, type, appId, json, now).also { items.add(it) }
            item.json.put("id", item.id)
            touched.add(item.id)
            mapping.put(appId, item.id)
        }
        for (sent in JSONArray(params["updated"] ?: "[]").objects()) {
            val item = live().firstOrNull { it.id == sent.getInt("id") } ?: continue
            item.json = stored(type, sent).put("id", item.id)
            item.changed = now
            touched.add(item.id)
        }
        val deleted = JSONArray(params["deleted"] ?: "[]")
        for (i in 0 until deleted.length()) {
            val item = live().firstOrNull { it.id == deleted.getInt(i) } ?: continue
            item.deleted = true
            item.changed = now
            touched.add(item.id)
        }

        val newItems = JSONArray()
        val updatedItems = JSONArray()
        val deletedIds = JSONArray()
        items.filter { it.userId == userId && it.type == type && it.id !in touched && (since == null || it.changed >= since) }
            .forEach {
                when {
                    it.deleted -> if (since != null) deletedIds.put(it.id)
                    since == null || it.created >= since -> newItems.put(it.json)
                    else -> updatedItems.put(it.json)
                }
            }
        return JSONObject().put("new", newItems).put("updated", updatedItems).put("deleted", deletedIds).put("mapping", mapping)
    }

    /** The item as the app sends it (SyncJsonMapper.*ToJson) turned into the form it reads back. */
    private fun stored(type: String, sent: JSONObject): JSONObject {
        val json = JSONObject().put("lastModified", sent.getLong("lastModified"))
        when (type) {
            "todos" -> json.put("routeId", sent.getInt("routeId")).put("sortPosition", sent.getInt("sortPosition"))
            "ticks" -> json.put("routeId", sent.getInt("routeId"))
                .put("dateString", sent.getString("dateString"))
                .put("style", sent.optString("style"))
                .put("leadStyle", sent.optString("leadStyle"))
                .put("comment", sent.optString("notes"))
                .put("pitches", sent.optInt("numPitches"))
            "routeRatings" -> {
                val rating = sent.getJSONObject("rating")
                val kept = JSONObject()
                listOf("rock", "boulder", "ice", "mixed", "aid", "snow", "score").forEach { kept.put(it, rating.optInt(it)) }
                json.put("routeId", sent.getInt("routeId")).put("rating", kept.put("safety", rating.optString("safety")))
            }
            "photoRatings" -> json.put("photoId", sent.getInt("photoId")).put("score", sent.getInt("score"))
            "userLocations" -> json.put("modelId", sent.getInt("modelId"))
                .put("lat", sent.getDouble("lat"))
                .put("lon", sent.getDouble("lon"))
                .put("accuracy", sent.getDouble("accuracy"))
                .put("date", sent.getLong("date"))
                // "Climb\Area" / "Climb\Route" are read back as the app's ModelType names.
                .put("modelType", sent.getString("modelType").substringAfterLast("\\"))
        }
        return json
    }

    /** What a user has at most one of: a to-do or rating per route, a rating per photo, a location per area or route. */
    private fun naturalKey(type: String, json: JSONObject): String? = when (type) {
        "todos", "routeRatings" -> "route " + json.getInt("routeId")
        "photoRatings" -> "photo " + json.getInt("photoId")
        "userLocations" -> json.getString("modelType") + " " + json.getInt("modelId")
        else -> null
    }

    /** The kept items of a type, of every user: (userId, item). */
    @Synchronized
    fun all(type: String): List<Pair<Int, JSONObject>> =
        items.filter { it.type == type && !it.deleted }.map { it.userId to JSONObject(it.json.toString()) }

    companion object {
        private val TYPES = setOf("todos", "ticks", "routeRatings", "photoRatings", "userLocations")
    }
}
