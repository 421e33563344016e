/*
 * Builds the image loader on an OkHttp disk cache kept in a photos folder under filesDir, forcing
 * long cache lifetimes so photos stay on disk. The loader is built lazily on first use of picasso,
 * and building it also creates diskCache. migrateLegacyCache moves cache files from cacheDir into
 * the same folder.
 */
package app.common

import com.jakewharton.picasso.OkHttp3Downloader
import logging.Logger
import com.raltaren.android.App
import com.squareup.picasso.Picasso
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Provides the single cached instance of Picasso, and the appropriately configured okhttp client
 */
object PhotoCache {
    /**
     * 8 MiB copy buffer used during migration.
     */
    private const val COPY_BUFFER_SIZE = 8 * 1_024 * 1_024
    private const val MISSING_IMAGE_URL = "https://cdn.example/img/user/missing2.svg"

    private var diskCache: Cache? = null

    val picasso : Picasso by lazy { buildPicasso() }

    fun getPhotosDirectory() = File(App.sharedApp.filesDir, "photos")

    /**
     * Matches OkHttp cache entry files, .0 for metadata and .1 for the body, plus the journal.
     */
    private fun isCacheFile(base : File, name : String) = (name.endsWith(".0") || name.endsWith(".1")) || name == "journal"

    private fun buildPicasso() : Picasso {

        // A maximum of Long.MAX_VALUE means entries are not evicted for size in practice.
        diskCache = Cache(getPhotosDirectory(), Long.MAX_VALUE)

        val okHttpClient = OkHttpClient.Builder()
            .cache(diskCache)
            .addNetworkInterceptor { cacheControlInterceptor(it)!! }
            .build()

        return Picasso.Builder(App.sharedApp)
            .downloader(OkHttp3Downloader(okHttpClient))
            .build()
    }

    /**
     * Rewrites each request to accept cached data of any age, and stamps responses with a max-age
     * of 31536000 seconds (365 days) so OkHttp stores them.
     */
    private fun cacheControlInterceptor(chain: Interceptor.Chain): Response? {

        val cacheControl = CacheControl.Builder()
            .maxAge(Int.MAX_VALUE, TimeUnit.SECONDS)
            .build()

        val request = chain.request().newBuilder()
            .cacheControl(cacheControl)
            .build()

        val response = chain.proceed(request)

        return response?.newBuilder()
            ?.header("Cache-Control", "max-age=31536000")
            ?.build()
    }

    /**
     * Move any files from the old cache area (cacheDir) to the new photo cache
     */
    fun migrateLegacyCache() {
        Logger.info("Migrating photo cache to permanent storage")
        try {
            val oldPhotosDir = App.sharedApp.cacheDir
            val newPhotosDir = File(App.sharedApp.filesDir, "photos")
            if (!newPhotosDir.exists()) {
                newPhotosDir.mkdir()
            }
            // Copies without overwriting, so an existing target makes copyTo throw; that ends the
            // loop, and the error is logged.
            oldPhotosDir.listFiles { file, name -> isCacheFile(file, name) }.forEach { fileToMove ->
                val targetFile = File(newPhotosDir, fileToMove.name)
                fileToMove.copyTo(targetFile, false, PhotoCache.COPY_BUFFER_SIZE)
                // Runs only after the copy succeeded, so a file is never lost mid-move.
                fileToMove.delete()
            }
            Logger.info("Finished migrating photo cache to permanent storage")
        } catch (e: Exception) {
            Logger.error(e, "Error migrating photo cache to permanent storage")
        }
    }

    /**
     * Removes all of the image urls from the cache
     */
    @Throws(IOException::class)
    fun removeImages(imageSet: Set<String>) {
        // Null until picasso is first built, and then nothing is removed; iterator.remove evicts
        // the matching entry from the cache.
        val iterator = diskCache?.urls()
        while (iterator?.hasNext() == true) {
            val cachedImage = iterator.next()
            if (imageSet.contains(cachedImage)) {
                iterator.remove()
            }
        }
    }

    /** Returns the picasso instance to use */
    fun getPicassoInstance() : Picasso {
        return picasso
    }

    /**
     * Returns the url to use as a fallback for the users photo
     */
    fun getMissingImageUrl() = MISSING_IMAGE_URL
}
