// Stand-in for the Facebook Android SDK written for this project: a Graph API answer.
package com.facebook

import org.json.JSONObject

class GraphResponse(
    @get:JvmName("getJSONObject") val jsonObject: JSONObject?,
    val error: FacebookRequestError?
)
