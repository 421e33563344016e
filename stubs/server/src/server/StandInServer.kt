// The server stand-in written for this project (the app's back end can't be had): a small HTTP
// server on 127.0.0.1 answering the calls the app makes (app.api.ApiClient, app.core.RaltaRenApi,
// the sync handlers, the package installer): <host>/api/<endpoint> with its parameters in the query
// (GET) or a form body (POST), the photo and avatar files, and the onX OAuth provider's endpoints.
// Its data is the made-up set in stubs/server/data; what clients send is kept in memory for as
// long as the server runs, so a second client sees it.
//
// From a test: val server = StandInServer(port = 0); val port = server.start()
//              System.setProperty("raltaren.api.url", server.url) ... server.stop()
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** An answer other than 200: the body is the app's ErrorResponse, {"message", "userMessage"}. */
class ApiFailure(val status: Int, message: String, val userMessage: String? = null) : Exception(message)

fun nowSeconds() = System.currentTimeMillis() / 1000

/** The parameter, which must be there and not empty. */
fun Map<String, String>.required(name: String): String =
    this[name]?.takeIf { it.isNotEmpty() } ?: throw ApiFailure(400, "missing parameter $name")

fun Map<String, String>.requiredInt(name: String): Int =
    required(name).toIntOrNull() ?: throw ApiFailure(400, "parameter $name is not a number")

class StandInServer(
    port: Int = 0,
    dataDir: File = File(System.getProperty("raltaren.server.data") ?: "stubs/server/data")
) {
    private val wantedPort = port
    private val data = DataSet(dataDir)
    val accounts = Accounts(data) { url }
    val userData = UserData(accounts)
    private val content = Content(data, accounts, userData) { url }
    private var http: HttpServer? = null
    private var threads: ExecutorService? = null

    /** The bound port, once started. */
    val port: Int get() = http?.address?.port ?: throw IllegalStateException("server not started")

    /** The address to give the app as the system property "raltaren.api.url". */
    val url: String get() = "http://127.0.0.1:$port"

    /** Starts listening on 127.0.0.1 (port 0 picks a free one) and returns the bound port. */
    fun start(): Int {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), wantedPort), 0)
        val pool = Executors.newCachedThreadPool { Thread(it, "stand-in-server").apply { isDaemon = true } }
        server.executor = pool
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
        http = server
        threads = pool
        return server.address.port
    }

    fun stop() {
        http?.stop(0)
        threads?.shutdownNow()
        http = null
        threads = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        try {
            val params = params(exchange)
            when {
                path.startsWith("/api/") -> api(exchange, path.removePrefix("/api/"), params)
                path.startsWith("/photos/") -> {
                    // /photos/<id>/<thumb|medium>.jpg
                    val parts = path.removePrefix("/photos/").removeSuffix(".jpg").split("/")
                    val image = parts.takeIf { it.size == 2 }?.let { content.photoFile(it[0].toIntOrNull() ?: 0, it[1]) }
                    send(exchange, 200, image ?: throw ApiFailure(404, "no such photo"), "image/jpeg")
                }
                path.startsWith("/avatars/") -> {
                    val id = path.removePrefix("/avatars/").removeSuffix(".jpg").toIntOrNull() ?: 0
                    send(exchange, 200, content.avatarFile(id) ?: throw ApiFailure(404, "no such user"), "image/jpeg")
                }
                path == "/.well-known/openid-configuration" -> json(exchange, accounts.discovery())
                path == "/oauth/jwks" -> json(exchange, JSONObject().put("keys", org.json.JSONArray()))
                path == "/oauth/authorize" -> {
                    exchange.responseHeaders.add("Location", accounts.authorize(params))
                    exchange.sendResponseHeaders(302, -1)
                }
                path == "/oauth/token" -> try {
                    json(exchange, accounts.token(params))
                } catch (e: ApiFailure) {
                    // OAuth's own error form.
                    send(exchange, e.status, JSONObject().put("error", e.message).toString().toByteArray(), JSON)
                }
                else -> throw ApiFailure(404, "not found")
            }
        } catch (e: ApiFailure) {
            val body = JSONObject().put("message", e.message).put("userMessage", e.userMessage ?: e.message)
            send(exchange, e.status, body.toString().toByteArray(), JSON)
        } catch (e: Exception) {
            // Malformed parameters (JSON, numbers) are the client's fault; anything else is the server's.
            val status = if (e is JSONException || e is NumberFormatException) 400 else 500
            send(exchange, status, JSONObject().put("message", "${e.javaClass.simpleName}: ${e.message}").toString().toByteArray(), JSON)
        }
    }

    private fun api(exchange: HttpExchange, endpoint: String, params: Map<String, String>) {
        when (endpoint) {
            "getPackageList" -> json(exchange, content.catalog())
            "getPackageData" -> send(
                exchange, 200,
                content.packageFile(params.requiredInt("id")) ?: throw ApiFailure(404, "package not found"),
                "application/octet-stream"
            )
            "getPhotos" -> json(exchange, content.photos(params))
            "getRouteInfo" -> json(exchange, content.routeInfo(params))
            "getTicks" -> json(exchange, content.ticks(params))
            "getSearchSynonyms" -> json(exchange, data.synonyms)
            "syncData" -> json(exchange, userData.sync(params))
            "login" -> json(exchange, accounts.login(params))
            "loginOnx" -> json(exchange, accounts.loginOnx(params))
            "loginWithFacebook" -> json(exchange, accounts.loginWithFacebook(params))
            "connectAccount" -> json(exchange, accounts.connectAccount(params))
            else -> throw ApiFailure(404, "unknown endpoint $endpoint")
        }
    }

    /** The query's parameters, and a POST's form body. */
    private fun params(exchange: HttpExchange): Map<String, String> {
        val all = LinkedHashMap<String, String>()
        fun parse(text: String?) = text?.split("&")?.filter { it.isNotEmpty() }?.forEach {
            val name = URLDecoder.decode(it.substringBefore("="), "UTF-8")
            all[name] = URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        parse(exchange.requestURI.rawQuery)
        if (exchange.requestMethod == "POST") parse(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        return all
    }

    private fun json(exchange: HttpExchange, body: Any) =
        send(exchange, 200, body.toString().toByteArray(), JSON)

    /** The body goes out with its Content-Length. */
    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    companion object {
        private const val JSON = "application/json; charset=utf-8"
    }
}

/** Runs the server alone: the argument is the port (default 8080). */
fun main(args: Array<String>) {
    val server = StandInServer(args.firstOrNull()?.toInt() ?: 8080)
    server.start()
    println("Server stand-in at ${server.url}")
    Thread.currentThread().join()
}
