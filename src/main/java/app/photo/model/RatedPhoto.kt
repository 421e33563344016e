package app.photo.model

/**
 * A photo with its community rating and the number of ratings behind it.
 */
interface RatedPhoto {
    val rating: Float
    val ratingCount: Int
}
