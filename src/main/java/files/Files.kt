package files

import android.content.Context
import java.io.File
import java.io.InputStream

/**
 * Copies the stream into filesDir/fileName, replacing any file of that name, and closes the stream.
 */
fun copyInputToFileName(context: Context, input: InputStream, fileName: String) {
    input.use { source ->
        File(context.filesDir, fileName).outputStream().use { source.copyTo(it) }
    }
}
