/*
 * Requires the new, updated and deleted arrays, throwing JSONException without them; mapping falls
 * back to an empty object.
 */
package app.sync2

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SyncResponse(obj: JSONObject) {
    val newItems: JSONArray = obj.getJSONArray("new")
    val updatedItems: JSONArray = obj.getJSONArray("updated")
    val deletedItems: JSONArray = obj.getJSONArray("deleted")
    var mapping: JSONObject = try {
        obj.getJSONObject("mapping")
    } catch (e: JSONException) {
        JSONObject()
    }
        private set
}
