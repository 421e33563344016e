/*
 * Immutable record of one area's stored photos: its id, title, location text, download date, image
 * URLs, total size and an UpdateStatus that starts at Default.
 */
package app.adapters

import java.util.Date

data class PhotoAreaStorage(
        val areaId: Int,
        val title: String,
        val locationChainString: String,
        val downloadPhotosDate: Date?,
        val imageUrls: Set<String>,
        val totalPhotoSizeBytes: Long?,
        val status: UpdateStatus = UpdateStatus.Default
)
