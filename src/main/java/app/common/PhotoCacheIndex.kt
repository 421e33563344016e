package app.common

import logging.Logger
import okio.ByteString.Companion.encodeUtf8
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

/**
 * Maintains an index of the images saved on disk.
 */
class PhotoCacheIndex {

    //map of the meta file name to the entry data
    private val entries = mutableMapOf<String, CachedImageFile>()

    init {
        // The index reflects the directory at construction.
        loadIndex()
    }

    private fun String.toDataFilePath() : String {
        // Swaps the last character: "abc.0" becomes "abc.1".
        val base = this.substring(0, this.length - 1)
        return base + "1"
    }

    @Throws(IOException::class)
    private fun readEntry(metaFile: File) : CachedImageFile{
        val imageUrl = BufferedReader(InputStreamReader(FileInputStream(metaFile))).use {
            // The first line of the meta file is taken as the image URL.
            it.readLine()
        }

        val dataFile = metaFile.path.toDataFilePath()
        // A missing data file counts as 0 bytes.
        val dataFileSize = File(dataFile).length()

        val metaFileName = metaFile.name
        return CachedImageFile(metaFileName, imageUrl, metaFile.length() + dataFileSize)
    }

    /**
     * Removes all entries from the index matching the imageUrls provided
     */
    fun removeEntries(urls : Set<String>) {
        val dir = File(PhotoCache.getPhotosDirectory().path)

        urls.forEach { imageUrl ->
            val key = "${imageUrl.encodeUtf8().md5().hex()}.0"
            entries.remove(key)

            try {
                // File.delete reports a missing file by returning false. The catch only covers
                // thrown errors.
                File(dir, "${imageUrl.encodeUtf8().md5().hex()}.0").delete()
            } catch (e: Exception) {
                Logger.warn(e, "Error deleting photo cache meta file")
            }

            try {
                File(dir, "${imageUrl.encodeUtf8().md5().hex()}.1").delete()
            } catch (e: Exception) {
                Logger.warn(e, "Error deleting photo cache file")
            }

        }
    }

    /**
     * Returns a copy of the entries whose image url is not excluded.
     */
    fun getEntriesExcluding(excludeImageUrls : Set<String>):Map<String, CachedImageFile> {
        // A new map is returned, so callers cannot change the index through it.
        val entries = HashMap<String, CachedImageFile>(entries.size)
        this.entries.forEach { (entryName, entry) ->
            if (!excludeImageUrls.contains(entry.imageUrl)) {
                entries[entryName] = entry
            }
        }

        return entries
    }

    /** Returns the entry for the given image url */
    fun getEntry(imageUrl : String) : CachedImageFile? {
        val hash = "${imageUrl.encodeUtf8().md5().hex()}.0"
        return entries[hash]
    }


    /**
     * Loads all of the files in the directory
     */
    fun loadIndex() {
        try {

            //Pick up all the new files, and preserve the old entries
            val newEntries = mutableMapOf<String, CachedImageFile>().apply {
                // Starts as a copy of the current entries. Any name left over after the scan is no
                // longer on disk.
                putAll(this@PhotoCacheIndex.entries)
            }

            // If the directory cannot be listed, nothing is scanned and every old entry is dropped
            // below.
            PhotoCache.getPhotosDirectory().listFiles()?.forEach { file ->
                val name = file.name

                if (name.endsWith(".0")) {
                    // Known files are only ticked off, not re-read, so their sizes stay as first
                    // recorded.
                    if (newEntries.isEmpty() || newEntries.remove(file.name) == null) {
                        this@PhotoCacheIndex.entries[name] = readEntry(file)
                    }
                }
            }

            //remove all the entries that were deleted
            newEntries.entries.forEach { (key, _) ->
                entries.remove(key)
            }

        } catch (e: Exception) {
            // A failing read stops the scan, and the stale-entry removal is skipped.
            Logger.warn(e, "Error initializing")
        }
    }
}
