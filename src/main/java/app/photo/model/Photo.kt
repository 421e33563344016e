package app.photo.model

import units.ActivityType

/**
 * A photo shown in lists and the photo pager.
 */
interface Photo {
    val id: Int
    val title: String
    val description: String?
    val owner: Owner?

    /**
     * The URL of the size shown full screen.
     */
    fun imageUrl(activityType: ActivityType): String

    /**
     * The URL of the thumbnail size.
     */
    fun thumbnailUrl(activityType: ActivityType): String
}
