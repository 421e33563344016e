package units

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.appset.AppSet
import timber.log.Timber

/**
 * This is null when the package lookup fails for any reason. Errors are logged, never thrown.
 */
val Context.versionName: String?
    get() = try {
        packageManager.getPackageInfo(this.packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        Timber.e(e, "Unable to find package info from name %s", this.packageName)
        null
    } catch (e: Exception) {
        Timber.e(e, "Unknown error finding version")
        null
    }

fun Context.fetchDeviceId(
    userSettings: UserSettings,
    callback: (String) -> Unit
) {

    try {
        // A locally stored installation id takes precedence when it exists.
        InstallationId.getId(this)
            ?.let {
                callback(it)
                // This returns from fetchDeviceId, so the stored and refreshed ids are never
                // reported.
                return
            }

        // Report the stored device id right away, then refresh it from the app set id.
        var deviceId = userSettings.deviceId
        // The callback may run twice: first with the stored value, which may be UNKNOWN, then
        // again if the fetched value differs.
        callback(deviceId)

        AppSet.getClient(this)
            .appSetIdInfo
            .addOnSuccessListener {
                // Only bother calling the callback if the ID actually changed.
                if (it.id != deviceId) {
                    val appSetId = it.id
                    userSettings.deviceId = appSetId
                    callback(appSetId)
                }
            }

    } catch (e: Exception) {
        Timber.e(e, "Error getting deviceId")
    }
}
