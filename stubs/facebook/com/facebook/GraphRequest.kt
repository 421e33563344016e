// Stand-in for the Facebook Android SDK written for this project: the Graph API can't be reached
// here. A "me" request made with the stand-in login's token (TEST_ACCESS_TOKEN) answers, on the
// main thread, with a fixed test profile (id "10000000000001", Test User,
// facebook-test-user@example.com, no location), limited to the "fields" parameter when one is
// set; any other token gets an OAuth error.
package com.facebook

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class GraphRequest private constructor(private val accessToken: AccessToken?, private val callback: Callback?) {
    var parameters: Bundle = Bundle()

    fun executeAsync() {
        Handler(Looper.getMainLooper()).post { callback?.onCompleted(me()) }
    }

    private fun me(): GraphResponse {
        if (accessToken?.token != TEST_ACCESS_TOKEN) {
            return GraphResponse(null, FacebookRequestError(190, "OAuthException", "Invalid OAuth access token."))
        }
        val profile = JSONObject()
            .put("id", "10000000000001")
            .put("first_name", "Test")
            .put("last_name", "User")
            .put("name", "Test User")
            .put("email", "facebook-test-user@example.com")
            .put("link", "")
        val fields = parameters.getString("fields")?.split(",")?.map { it.trim() }?.toSet()
        if (fields != null) profile.keys().asSequence().toList().filter { it !in fields }.forEach { profile.remove(it) }
        return GraphResponse(profile, null)
    }

    fun interface Callback {
        fun onCompleted(response: GraphResponse)
    }

    fun interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject?, response: GraphResponse?)
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback?): GraphRequest =
            GraphRequest(accessToken, Callback { response -> callback?.onCompleted(response.jsonObject, response) })
    }
}
