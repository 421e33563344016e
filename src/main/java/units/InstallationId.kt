/*
 * Reads an id stored in a file named INSTALLATION in the app's files directory. It returns null
 * when that file does not exist and never creates it.
 */
package units

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

object InstallationId {

    private const val FILE_NAME: String = "INSTALLATION"
    fun getId(context: Context): String? {
        val installation = File(context.filesDir, FILE_NAME)
        try {
            if (installation.exists()) {
                return readFile(installation)
            } else {
                return null
            }
        } catch (e: Exception) {
            // Any failure while checking or reading the file, including an IOException from
            // readFile, is rethrown unchecked, so callers get an exception rather than null.
            throw RuntimeException(e)
        }
    }

    @Throws(IOException::class)
    private fun readFile(file: File): String {
        val raf = RandomAccessFile(file, "r")
        // The whole file is read in one go, with its length narrowed to Int.
        val bytes = ByteArray(raf.length().toInt())
        raf.readFully(bytes)
        raf.close()
        // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
        return String(bytes)
    }

}
