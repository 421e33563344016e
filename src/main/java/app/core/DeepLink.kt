/*
 * Turns an Intent's data or a Uri into a DeepLink holding a target type, an id and an optional
 * package id. It returns null for any link it does not recognize.
 */
package app.core

import android.content.Intent
import android.net.Uri
import logging.Logger
import units.ActivityType

data class DeepLink(
		val type: DeepLinkType,
		val id: Int,
		val packageId: Int? = null
) {
	companion object {
		fun fromIntent(intent: Intent): DeepLink? {
			val uri = intent.data ?: return null
			return fromUri(uri)
		}

		fun fromUri(requestedUri: Uri): DeepLink? {
			// Turn an app-scheme link into a link on the Climb website
			val uri: Uri
			if (requestedUri.scheme == "raltaren") {
				val path = requestedUri.schemeSpecificPart.removePrefix("/").removePrefix("/")
				uri = Uri.parse(ActivityType.Climb.getBaseUrl() + "/" + path)
			} else {
				uri = requestedUri
			}

			try {
				uri.path ?: return null
				val pathSegments = uri.pathSegments
				if (pathSegments.isNotEmpty() && pathSegments[0] == "login") {
					return DeepLink(DeepLinkType.Login, 0)
				}
				if (pathSegments.isNotEmpty() && pathSegments[0] == "connectAccountToOnx") {
					return DeepLink(DeepLinkType.ConnectAccountToOnx, 0)
				}
				// route/12?package=3 gives Route with id 12 and package id 3. A non-numeric id or
				// package value throws, is logged below and yields null.
				if (pathSegments.size > 1) {
					val packageId = uri.getQueryParameter("package")?.toInt()
					val id = pathSegments[1].toInt()
					if (pathSegments[0] == "route") {
						return DeepLink(DeepLinkType.Route, id, packageId)
					}
					if (pathSegments[0] == "area") {
						return DeepLink(DeepLinkType.Area, id, packageId)
					}
					if (pathSegments[0] == "approach-trail" || pathSegments[0] == "trail") {
						return DeepLink(DeepLinkType.Trail, id, packageId)
					}
				}
			} catch (error: Exception) {
				Logger.error(error, "Error parsing deep link uri=$uri")
			}
			return null
		}
	}
}
