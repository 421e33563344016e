package app.photo.model

/**
 * Who took a photo: a display name and an avatar URL.
 */
interface Owner {
    val name: String
    val avatar: String?
}
