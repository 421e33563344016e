/*
 * Fetches packages, photos, route details and ticks from the server and turns the JSON replies
 * into model objects. Each public getter sends one synchronous call through the ApiClient base,
 * rethrows an IOException as ApiError, and passes the Response to the matching internal parser.
 * The parsers share one pattern: a non-success status throws ApiError, a missing body gives an
 * empty list, and any JSON failure is rethrown through buildApiError together with the raw text.
 */
package app.core

import android.text.format.DateUtils
import app.api.ApiClient
import app.api.HttpMethod
import app.sync.JsonModelParser
import app.sync2.SyncJsonMapper
import com.raltaren.android.AppServices
import com.raltaren.android.model.Image
import com.raltaren.android.model.ModelType
import com.raltaren.android.model.Package
import com.raltaren.android.model.PackageRef
import com.raltaren.android.model.Tick
import com.raltaren.android.model.UserRoute
import net.daldetra.aputils.api.ApiError
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.Date
import units.ActivityType

class RaltaRenApi(
	appVersion: String,
	osVersion: String,
	deviceId: String,
	useCompression: Boolean,
	connectTimeoutMS: Long,
	readTimeoutMS: Long,
) : ApiClient(
	ActivityType.Climb,
	appVersion,
	osVersion,
	deviceId,
	useCompression,
	connectTimeoutMS,
	readTimeoutMS
) {
	/**
	 * Gets list of packages from server
	 */
	@Throws(ApiError::class)
	fun getPackages(): List<Package> {
		val response = try {
			callSync("getPackageList")
		} catch (cause: IOException) {
			throw ApiError(cause)
		}
		return parsePackages(response)
	}

	/**
	 * Gets the photos for the given areaId or routeId
	 */
	@Throws(ApiError::class)
	fun getImages(id: Int, packageId: Int, modelType: ModelType): List<Image> {
		// Area ids are sent as areaId; every other model type, routes included, is sent as
		// routeId.
		val paramName = if (modelType == ModelType.Area) "areaId" else "routeId"
		val response = try {
			callSync("getPhotos", params = mapOf(paramName to id.toString()))
		} catch (cause: IOException) {
			throw ApiError(cause)
		}
		return parseImages(response, packageId)
	}

	@Throws(ApiError::class)
	fun getUserRoutes(ids: List<Int>): List<UserRoute> {
		// The ids go as one comma-separated parameter, so [4, 9, 15] is sent as routeIds=4,9,15.
		val routeIds = ids.map { it.toString() }.joinToString(",")
		val response = try {
			callSync("getRouteInfo", HttpMethod.Post, params = mapOf("routeIds" to routeIds))
		} catch (cause: IOException) {
			throw ApiError(cause)
		}
		return parseUserRoutes(response)
	}

	@Throws(ApiError::class)
	fun getTicks(routeId: Int, packageId: Int): List<Tick> {
		val response = try {
			callSync("getTicks", HttpMethod.Post, params = mapOf("routeId" to routeId.toString()))
		} catch (cause: IOException) {
			throw ApiError(cause)
		}
		return parseTicks(response, packageId)
	}

	@Throws(ApiError::class)
	internal fun parsePackages(response: Response): List<Package> {
		if (!response.isSuccessful) {
			// The body is closed unread, so the connection is released.
			response.body?.close()
			throw ApiError("Unexpected response: ${response.code}")
		}
		val results = ArrayList<Package>()
		val body = response.body ?: return results
		// string() reads the whole body into memory and closes it. The text is kept in jsonString
		// so the error path can include it.
		val jsonString = body.string()
		try {
			val jo = JSONObject(jsonString)
			// lastBuild arrives in seconds and is scaled to milliseconds, so 1700 becomes
			// 1,700,000 ms. This one Date is passed to every package in the list.
			val lastBuild = Date(jo.getLong("lastBuild") * DateUtils.SECOND_IN_MILLIS)
			val ja = jo.getJSONArray("packages")
			for (index in 0 until ja.length()) {
				val jp = ja.getJSONObject(index)
				val pkg = JsonModelParser.parsePackage(jp, lastBuild)
				results.add(pkg)
			}
		} catch (cause: Exception) {
			throw buildApiError(jsonString, cause)
		}
		return results
	}

	@Throws(ApiError::class)
	internal fun parseImages(response: Response, packageId: Int): List<Image> {
		if (!response.isSuccessful) {
			// Unlike the other parsers, this error message also names the request URL.
			response.body?.close()
			throw ApiError("Unexpected response: ${response.code} from ${response.request.url}")
		}
		val results = ArrayList<Image>()
		// Each image is parsed with this PackageRef. Its date comes from the stored package with
		// this id, or is the current time when no such package is stored.
		val packageRef = PackageRef()
		packageRef.id = packageId
		// use closes the realm before the body is read, so the database is not held open during
		// JSON parsing.
		RealmProvider.openMainRealm(AppServices).use { realm ->
			packageRef.date = realm.where(PackageRef::class.java)
				.equalTo("id", packageId)
				.findFirst()?.date ?: Date()
		}
		val body = response.body ?: return results
		val jsonString = body.string()
		try {
			val ja = JSONArray(jsonString)
			for (index in 0 until ja.length()) {
				val jo = ja.getJSONObject(index)
				val image = JsonModelParser.parseImage(jo, packageRef)
				results.add(image)
			}
		} catch (cause: Exception) {
			throw buildApiError(jsonString, cause)
		}
		return results
	}

	@Throws(ApiError::class)
	internal fun parseUserRoutes(response: Response): List<UserRoute> {
		if (!response.isSuccessful) {
			response.body?.close()
			throw ApiError("Unexpected response: ${response.code}")
		}
		val results = ArrayList<UserRoute>()

		val body = response.body ?: return results
		val jsonString = body.string()
		try {
			val ja = JSONArray(jsonString)
			for (index in 0 until ja.length()) {
				val jo = ja.getJSONObject(index)
				// User routes are parsed by SyncJsonMapper rather than JsonModelParser and take no
				// package reference.
				val route = SyncJsonMapper.parseUserRoute(jo)
				results.add(route)
			}
		} catch (cause: Exception) {
			throw buildApiError(jsonString, cause)
		}
		return results
	}

	@Throws(ApiError::class)
	internal fun parseTicks(response: Response, packageId: Int): List<Tick> {
		if (!response.isSuccessful) {
			response.body?.close()
			throw ApiError("Unexpected response: ${response.code}")
		}
		val packageRef = PackageRef()
		packageRef.id = packageId
		// Same package date lookup as in parseImages; each tick is parsed with this one
		// PackageRef.
		RealmProvider.openMainRealm(AppServices).use { realm ->
			packageRef.date = realm.where(PackageRef::class.java)
				.equalTo("id", packageId)
				.findFirst()?.date ?: Date()
		}

		val results = ArrayList<Tick>()
		val body = response.body ?: return results
		val jsonString = body.string()
		try {
			val ja = JSONArray(jsonString)
			for (index in 0 until ja.length()) {
				val jo = ja.getJSONObject(index)
				val tick = JsonModelParser.parseTick(jo, packageRef)
				results.add(tick)
			}
		} catch (cause: Exception) {
			throw buildApiError(jsonString, cause)
		}
		return results
	}
}
