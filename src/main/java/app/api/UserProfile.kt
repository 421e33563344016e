/*
 * Builds a UserProfile from an API JSON object. Reading id, firstName, lastName or email throws
 * JSONException when the key is missing. The other fields fall back to false, 0 or null.
 */
package app.api

import org.json.JSONObject

data class UserProfile(
    val id: Long,
    val email: String,
    val firstName: String,
    val lastName: String,
    val avatarUrl: String?,
    val administrator: Boolean,
    val memberSince: Long,
    val points: Int,
    val termsAccepted: Boolean,
    val onxId: String?,
) {
    companion object {
        fun fromJson(obj: JSONObject): UserProfile {
            val id = obj.getInt("id")
            val firstName = obj.getString("firstName")
            val lastName = obj.getString("lastName")
            val email = obj.getString("email")
            // A missing or empty avatar becomes null.
            // So does a JSON null, which optString reads as the text "null".
            val avatarUrl = obj.optString("avatar").takeIf { it.isNotEmpty() }
                ?.takeIf { !obj.isNull("avatar") }
            // Missing keys give false or 0 instead of throwing.
            val administrator = obj.optBoolean("administrator", false)
            val memberSince = obj.optLong("memberSince", 0)
            val points = obj.optInt("points", 0)
            val termsAccepted = obj.optBoolean("termsAccepted", false)
            // Null when onxId is absent or JSON null; otherwise it holds the value as text, with
            // non-strings converted by optString.
            val onxId = obj.takeIf {
                !it.isNull("onxId")
            }?.optString("onxId")

            return UserProfile(
                id.toLong(),
                email,
                firstName,
                lastName,
                avatarUrl,
                administrator,
                memberSince,
                points,
                termsAccepted,
                onxId
            )
        }
    }
}
