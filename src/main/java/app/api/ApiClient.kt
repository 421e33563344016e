package app.api

import net.daldetra.aputils.api.ApiError
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit
import units.ActivityType

/**
 * Talks to the site's server: each call is <host>/api/<endpoint>, with the parameters in the query
 * (Get) or as a form body (Post). Every call carries the base parameters (app version, OS version,
 * device id), and the user's parameters when a user is given.
 *
 * The host is the system property "raltaren.api.url" when set (tests point it at a local server),
 * else the site's own address. Timeouts are in seconds.
 */
open class ApiClient(
    private val activityType: ActivityType,
    private val appVersion: String,
    private val osVersion: String,
    private val deviceId: String,
    useCompression: Boolean,
    connectTimeout: Long,
    readTimeout: Long
) {
    // OkHttp asks for and unpacks gzip answers by itself, so useCompression needs nothing more.
    private var client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(connectTimeout, TimeUnit.SECONDS)
        .readTimeout(readTimeout, TimeUnit.SECONDS)
        .build()

    fun setClient(client: OkHttpClient) {
        this.client = client
    }

    fun getApiHost(): String = System.getProperty(API_URL_PROPERTY) ?: activityType.getBaseUrl()

    fun buildBaseParams(): Map<String, String> = mapOf(
        "appVersion" to appVersion,
        "osVersion" to osVersion,
        "deviceId" to deviceId
    )

    fun buildUserParams(user: UserProfile): Map<String, String> = mapOf(
        "userId" to user.id.toString(),
        "email" to user.email
    )

    /**
     * Returns the server's answer whatever its status; a failed connection throws IOException.
     */
    @Throws(IOException::class)
    fun callSync(
        endpoint: String,
        method: HttpMethod = HttpMethod.Get,
        params: Map<String, String> = emptyMap(),
        user: UserProfile? = null
    ): Response {
        val all = buildBaseParams() + (user?.let { buildUserParams(it) } ?: emptyMap()) + params
        val url = "${getApiHost()}/api/$endpoint".toHttpUrl()
        val request = when (method) {
            HttpMethod.Get -> Request.Builder().url(url.newBuilder().apply {
                all.forEach { (k, v) -> addQueryParameter(k, v) }
            }.build())
            HttpMethod.Post -> Request.Builder().url(url).post(FormBody.Builder().apply {
                all.forEach { (k, v) -> add(k, v) }
            }.build())
        }.build()
        return client.newCall(request).execute()
    }

    /**
     * The server's error answer when body is one, else an ApiError with the body as its message.
     */
    fun buildApiError(body: String, cause: Throwable): ApiError =
        parseErrorResponse(body)?.let { ApiError(it) } ?: ApiError(body).apply { initCause(cause) }

    @Throws(ApiError::class)
    fun login(email: String, password: String): UserProfile =
        UserProfile.fromJson(JSONObject(callForBody("login", mapOf("email" to email, "password" to password))))

    @Throws(ApiError::class)
    fun loginOnx(email: String, firstName: String, lastName: String, token: String): UserProfile =
        UserProfile.fromJson(JSONObject(callForBody("loginOnx", mapOf(
            "email" to email, "firstName" to firstName, "lastName" to lastName, "token" to token
        ))))

    @Throws(ApiError::class)
    fun loginWithFacebook(
        email: String, firstName: String, lastName: String, fbId: String, location: String,
        link: String, accessToken: String
    ): UserProfile =
        UserProfile.fromJson(JSONObject(callForBody("loginWithFacebook", mapOf(
            "email" to email, "firstName" to firstName, "lastName" to lastName, "fbId" to fbId,
            "location" to location, "link" to link, "accessToken" to accessToken
        ))))

    /** Links the onX account of the token to the user's account. */
    @Throws(ApiError::class)
    fun connectAccount(token: String, user: UserProfile) {
        callForBody("connectAccount", mapOf("token" to token), user)
    }

    /** A JSON array of synonym sets, each an array of words. */
    @Throws(ApiError::class)
    fun fetchSearchSynonyms(): String = callForBody("getSearchSynonyms", emptyMap(), method = HttpMethod.Get)

    /**
     * The body of a successful answer. A failed connection, or an answer that is not 2xx, throws
     * ApiError (with the server's ErrorResponse when it sent one).
     */
    @Throws(ApiError::class)
    private fun callForBody(
        endpoint: String,
        params: Map<String, String>,
        user: UserProfile? = null,
        method: HttpMethod = HttpMethod.Post
    ): String {
        val response = try {
            callSync(endpoint, method, params, user)
        } catch (cause: IOException) {
            throw ApiError(cause)
        }
        response.use {
            val body = try {
                it.body?.string() ?: ""
            } catch (cause: IOException) {
                throw ApiError(cause)
            }
            if (!it.isSuccessful) {
                throw parseErrorResponse(body)?.let { error -> ApiError(error) }
                    ?: ApiError("Unexpected response: ${it.code}")
            }
            return body
        }
    }

    private fun parseErrorResponse(body: String): ErrorResponse? = try {
        val obj = JSONObject(body)
        obj.optString("message").takeIf { it.isNotEmpty() }?.let {
            ErrorResponse(it, obj.optString("userMessage").takeIf { text -> text.isNotEmpty() })
        }
    } catch (e: Exception) {
        null
    }

    companion object {
        const val API_URL_PROPERTY = "raltaren.api.url"
    }
}
