/*
 * Sends Kotlin's platform addSuppressed hook to Throwable.addSuppressed when the Android SDK level
 * is 19 or higher, and otherwise to the base implementation. The file-level suppression is what
 * lets this class extend the internal PlatformImplementations type.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.compat

import kotlin.internal.PlatformImplementations

internal open class ThrowableCompat : PlatformImplementations() {

    private fun isSdkAtLeast(sdkVersion: Int): Boolean {
        val currentSdkInt = SdkIntHolder.sdkInt
        // An unreadable level counts as new enough, so outside Android the native call is used.
        return currentSdkInt == null || currentSdkInt >= sdkVersion
    }

    override fun addSuppressed(cause: Throwable, exception: Throwable) =
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }

    // Reads Build.VERSION.SDK_INT reflectively; null when unavailable or not positive.
    private object SdkIntHolder {
        val sdkInt: Int? = try {
            Class.forName("android.os.Build\$VERSION")
                .getField("SDK_INT")
                .get(null) as? Int
        } catch (e: Throwable) {
            null
        }.let { sdkInt ->
            if (sdkInt != null && sdkInt > 0) {
                sdkInt
            } else {
                null
            }
        }
    }

}
