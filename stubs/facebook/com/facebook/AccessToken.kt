// Stand-in for the Facebook Android SDK written for this project: a Facebook access token. The
// stand-in's login hands out TEST_ACCESS_TOKEN, "facebook-test-token", the token the server
// stand-in accepts.
package com.facebook

internal const val TEST_ACCESS_TOKEN = "facebook-test-token"

class AccessToken(accessToken: String, applicationId: String, userId: String) {
    val token: String = accessToken
}
