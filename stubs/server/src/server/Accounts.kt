// The server stand-in written for this project (the app's back end can't be had): accounts and
// logins. The login calls answer with the profile UserProfile.fromJson reads, or fail with the error
// messages the login screens branch on ("account does not exist", "login with onx", "incorrect
// password", "account already exists", "account already connected"). It also plays the onX OAuth
// provider (discovery, authorize, token) whose access tokens loginOnx and connectAccount accept.
package server

import org.json.JSONObject
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class Accounts(data: DataSet, private val baseUrl: () -> String) {
    private val users = data.users.map { JSONObject(it.toString()) }.toMutableList()
    private val facebookTokens = data.auth.getJSONArray("facebookTokens").let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
    /** onX access token → the onX account it stands for: {sub, email, name}. */
    private val onxTokens = HashMap<String, JSONObject>()
    private val refreshTokens = HashMap<String, JSONObject>()
    private val codes = HashMap<String, JSONObject>()
    private val issuer = data.auth.getString("issuer")
    private val clientId = data.auth.getString("clientId")
    private val defaultOnxLogin = data.auth.getString("defaultOnxLogin")
    /**
     * The ID token key is random for each run of the process and is given to no one, so no client
     * can check the HS256 signature. Under OpenID Connect, an HS256 ID token is keyed with the
     * client secret, which the client holds.
     */
    private val signingKey = UUID.randomUUID().toString().toByteArray()

    init {
        val known = data.auth.getJSONObject("onxTokens")
        known.keys().forEach { onxTokens[it] = known.getJSONObject(it) }
    }

    @Synchronized
    fun user(id: Int): JSONObject? = users.firstOrNull { it.getInt("id") == id }

    /** The user as the package, photos and ticks carry it: {id, first, last, avatar}. */
    @Synchronized
    fun userJson(id: Int): JSONObject? = user(id)?.let {
        JSONObject().put("id", id).put("first", it.getString("first")).put("last", it.getString("last")).put("avatar", avatarUrl(id))
    }

    private fun avatarUrl(id: Int) = "${baseUrl()}/avatars/$id.jpg"

    fun byEmail(email: String) =
        users.firstOrNull { it.optString("email").isNotEmpty() && it.optString("email").equals(email, ignoreCase = true) }

    private fun profile(user: JSONObject): JSONObject {
        val id = user.getInt("id")
        return JSONObject()
            .put("id", id)
            .put("email", user.getString("email"))
            .put("firstName", user.getString("first"))
            .put("lastName", user.getString("last"))
            .put("avatar", avatarUrl(id))
            .put("administrator", user.optBoolean("administrator"))
            .put("memberSince", user.optLong("memberSince"))
            .put("points", user.optInt("points"))
            .put("termsAccepted", user.optBoolean("termsAccepted"))
            .put("onxId", user.opt("onxId") ?: JSONObject.NULL)
    }

    private fun create(email: String, first: String, last: String): JSONObject {
        val user = JSONObject()
            .put("id", users.maxOf { it.getInt("id") } + 1)
            .put("first", first)
            .put("last", last)
            .put("email", email)
            .put("memberSince", nowSeconds())
            .put("points", 0)
            .put("termsAccepted", false)
        users.add(user)
        return user
    }

    private fun onxAccount(token: String) =
        onxTokens[token] ?: throw ApiFailure(401, "invalid token", "The onX sign-in has expired. Please try again.")

    /** The user the call claims to be (userId and email, as ApiClient sends them). */
    @Synchronized
    fun checkUser(params: Map<String, String>): JSONObject {
        val user = params["userId"]?.toIntOrNull()?.let { user(it) }
        if (user == null || !user.optString("email").equals(params["email"], ignoreCase = true)) {
            throw ApiFailure(401, "invalid user", "Please log in again.")
        }
        return user
    }

    @Synchronized
    fun login(params: Map<String, String>): JSONObject {
        val email = params.required("email")
        val user = byEmail(email) ?: throw ApiFailure(404, "account does not exist", "No account uses $email.")
        if (!user.has("password")) {
            if (user.has("onxId")) throw ApiFailure(403, "login with onx", "This account signs in with onX.")
            throw ApiFailure(401, "incorrect password", "The password is incorrect.")
        }
        if (user.getString("password") != params["password"]) throw ApiFailure(401, "incorrect password", "The password is incorrect.")
        return profile(user)
    }

    @Synchronized
    fun loginOnx(params: Map<String, String>): JSONObject {
        val onx = onxAccount(params.required("token"))
        val email = params.required("email")
        if (!onx.getString("email").equals(email, ignoreCase = true)) {
            throw ApiFailure(401, "invalid token", "The onX sign-in does not match $email.")
        }
        users.firstOrNull { it.optString("onxId") == onx.getString("sub") }?.let { return profile(it) }
        if (byEmail(email) != null) {
            throw ApiFailure(409, "account already exists", "An account with $email already exists. Log in to it to connect onX.")
        }
        return profile(create(email, params["firstName"] ?: "", params["lastName"] ?: "").put("onxId", onx.getString("sub")))
    }

    @Synchronized
    fun loginWithFacebook(params: Map<String, String>): JSONObject {
        if (params["accessToken"] !in facebookTokens) {
            throw ApiFailure(401, "invalid facebook token", "The Facebook sign-in failed. Please try again.")
        }
        val fbId = params.required("fbId")
        val email = params["email"] ?: ""
        val user = users.firstOrNull { it.optString("fbId") == fbId }
            ?: byEmail(email)?.put("fbId", fbId)
            ?: create(email, params["firstName"] ?: "", params["lastName"] ?: "").put("fbId", fbId)
        return profile(user)
    }

    /** Links the onX account of the token to the user's account. */
    @Synchronized
    fun connectAccount(params: Map<String, String>): JSONObject {
        val user = checkUser(params)
        val onx = onxAccount(params.required("token"))
        if (user.has("onxId")) throw ApiFailure(409, "account already connected", "This account is already connected to onX.")
        if (users.any { it.optString("onxId") == onx.getString("sub") }) {
            throw ApiFailure(409, "onx account in use", "That onX account is connected to another account.")
        }
        user.put("onxId", onx.getString("sub"))
        return profile(user)
    }

    // The onX OAuth provider. It has no login page: the authorize step signs in the onX account of
    // the login hint (a new one for an unknown email), or the default test account.

    fun discovery(): JSONObject = JSONObject()
        .put("issuer", issuer)
        .put("authorization_endpoint", "${baseUrl()}/oauth/authorize")
        .put("token_endpoint", "${baseUrl()}/oauth/token")
        .put("jwks_uri", "${baseUrl()}/oauth/jwks")
        .put("response_types_supported", org.json.JSONArray().put("code"))
        .put("subject_types_supported", org.json.JSONArray().put("public"))
        .put("id_token_signing_alg_values_supported", org.json.JSONArray().put("HS256"))

    /** The redirect back to the app, carrying the code and state. */
    @Synchronized
    fun authorize(params: Map<String, String>): String {
        if (params["client_id"] != clientId) throw ApiFailure(400, "unknown client")
        val redirectUri = params.required("redirect_uri")
        val email = params["login_hint"]?.takeIf { it.isNotEmpty() } ?: defaultOnxLogin
        val onx = onxTokens.values.firstOrNull { it.getString("email").equals(email, ignoreCase = true) }
            ?: JSONObject().put("sub", "onx-${UUID.randomUUID()}").put("email", email).put("name", email.substringBefore("@"))
        val code = UUID.randomUUID().toString()
        codes[code] = JSONObject().put("account", onx).put("redirect_uri", redirectUri)
            .put("nonce", params["nonce"]).put("code_challenge", params["code_challenge"])
            .put("code_challenge_method", params["code_challenge_method"])
        val state = params["state"]?.let { "&state=" + URLEncoder.encode(it, "UTF-8") } ?: ""
        return redirectUri + (if ("?" in redirectUri) "&" else "?") + "code=" + code + state
    }

    @Synchronized
    fun token(params: Map<String, String>): JSONObject = when (params["grant_type"]) {
        "authorization_code" -> {
            val grant = codes.remove(params["code"]) ?: throw ApiFailure(400, "invalid_grant")
            if (params["redirect_uri"] != grant.getString("redirect_uri") || params["client_id"] != clientId) {
                throw ApiFailure(400, "invalid_grant")
            }
            grant.optString("code_challenge").takeIf { it.isNotEmpty() }?.let { challenge ->
                val verifier = params["code_verifier"] ?: throw ApiFailure(400, "invalid_grant")
                val expected = if (grant.optString("code_challenge_method") == "S256") {
                    base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                } else verifier
                if (expected != challenge) throw ApiFailure(400, "invalid_grant")
            }
            issue(grant.getJSONObject("account"), grant.optString("nonce").takeIf { it.isNotEmpty() })
        }
        "refresh_token" -> issue(refreshTokens[params["refresh_token"]] ?: throw ApiFailure(400, "invalid_grant"), null)
        else -> throw ApiFailure(400, "unsupported_grant_type")
    }

    private fun issue(onx: JSONObject, nonce: String?): JSONObject {
        val accessToken = "onx-${UUID.randomUUID()}"
        val refreshToken = UUID.randomUUID().toString()
        // The access token is stored with no expiry time, so onxAccount lets loginOnx and
        // connectAccount accept it for as long as the process runs, even though issue announces
        // expires_in and exp of 3600 seconds. An OAuth provider stops accepting an access token
        // once its stated lifetime has passed.
        onxTokens[accessToken] = onx
        refreshTokens[refreshToken] = onx
        val now = nowSeconds()
        val claims = JSONObject().put("iss", issuer).put("sub", onx.getString("sub")).put("aud", clientId)
            .put("iat", now).put("exp", now + 3600).put("email", onx.getString("email")).put("name", onx.getString("name"))
        nonce?.let { claims.put("nonce", it) }
        return JSONObject().put("access_token", accessToken).put("token_type", "Bearer").put("expires_in", 3600)
            .put("refresh_token", refreshToken).put("id_token", jwt(claims))
    }

    /** An HS256-signed JWT. */
    private fun jwt(claims: JSONObject): String {
        val head = base64Url(JSONObject().put("alg", "HS256").put("typ", "JWT").toString().toByteArray())
        val body = base64Url(claims.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }
        return "$head.$body." + base64Url(mac.doFinal("$head.$body".toByteArray()))
    }

    private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
