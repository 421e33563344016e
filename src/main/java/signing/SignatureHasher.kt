/*
 * Hashes each signing certificate of the running app with SHA1, Base64-encodes each digest and
 * joins them with colons, giving an empty string if the package or the algorithm can't be found.
 */
package signing

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Running on the android platform, we can derive the signatures on the app from the package manager.
 */
object SignatureHasher {
  @Suppress("unused")
  @JvmStatic
  fun getSignatureHash(ctx: Context): String {
    try {
      val signatures = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES).signatures

      val sb = StringBuilder()
      val digester = MessageDigest.getInstance("SHA1")

      for (signature in signatures) {
        digester.update(signature.toByteArray())
        // digest() resets the digester, so each signature is hashed on its own; Base64.DEFAULT
        // ends each piece with a newline.
        sb.append(Base64.encodeToString(digester.digest(), Base64.DEFAULT))
        sb.append(":")
      }

      return if (sb.isEmpty())
        ""
      else
        sb.substring(0, sb.length - 1)

    } catch (e: PackageManager.NameNotFoundException) {
      return ""
    } catch (e: NoSuchAlgorithmException) {
      return ""
    }
  }
}
