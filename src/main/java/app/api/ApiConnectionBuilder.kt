package app.api

import android.net.Uri
import com.raltaren.android.AppServices
import net.openid.appauth.connectivity.ConnectionBuilder
import net.openid.appauth.connectivity.DefaultConnectionBuilder
import java.net.HttpURLConnection
import java.net.URL

/**
 * Opens AppAuth's connections (discovery and token requests): https ones as AppAuth does, and plain
 * http ones only to the app's API server (ApiClient.getApiHost, which the app's setting names).
 */
object ApiConnectionBuilder : ConnectionBuilder {
    override fun openConnection(uri: Uri): HttpURLConnection {
        if (uri.scheme == "https") return DefaultConnectionBuilder.INSTANCE.openConnection(uri)
        require(uri.toString().startsWith(AppServices.createApi().getApiHost() + "/")) { "only https connections are permitted" }
        return (URL(uri.toString()).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 10_000
            instanceFollowRedirects = false
        }
    }
}
