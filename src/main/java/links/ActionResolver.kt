package links

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/**
 * Opens a web-map link in the Backcountry app when it is installed, or else the app's store page.
 */
object ActionResolver {
    /**
     * Where the link was opened.
     */
    enum class UrlActionSource {
        STORE,
        BC_APP
    }

    private const val BC_APP_PACKAGE = "com.example.backcountryapp"
    private const val BC_APP_STORE_URL = "https://play.google.com/store/apps/details?id=$BC_APP_PACKAGE"

    /**
     * Null when nothing could open it.
     */
    fun resolve(url: String, activity: Activity): UrlActionSource? {
        val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(BC_APP_PACKAGE)
        return try {
            if (appIntent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(appIntent)
                UrlActionSource.BC_APP
            } else {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BC_APP_STORE_URL)))
                UrlActionSource.STORE
            }
        } catch (e: ActivityNotFoundException) {
            null
        }
    }
}
