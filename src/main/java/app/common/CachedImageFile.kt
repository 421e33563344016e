/*
 * Records one cached image: its meta file name, its URL and the combined size of its files.
 */
package app.common

data class CachedImageFile(val metaFileName: String, val imageUrl: String, val metaPlusDataSize: Long)
