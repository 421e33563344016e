package app.api

import android.net.Uri
import net.openid.appauth.connectivity.ConnectionBuilder
import net.openid.appauth.connectivity.DefaultConnectionBuilder
import java.net.HttpURLConnection
import java.net.URL

/**
 * Opens AppAuth's connections (discovery and token requests): https ones as AppAuth does, and plain
 * http ones only to the server that the app's setting names (ApiClient.API_URL_PROPERTY).
 */
object ApiConnectionBuilder : ConnectionBuilder {
    override fun openConnection(uri: Uri): HttpURLConnection {
        if (uri.scheme == "https") return DefaultConnectionBuilder.INSTANCE.openConnection(uri)
        val server = System.getProperty(ApiClient.API_URL_PROPERTY)
        require(server != null && uri.toString().startsWith("$server/")) { "only https connections are permitted" }
        return (URL(uri.toString()).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 10_000
            instanceFollowRedirects = false
        }
    }
}
