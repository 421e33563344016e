package com.raltaren.android.model

/**
 * An area that is not stored in Realm. Its parent can be reassigned, and imageCount and numRoutes
 * are always 0.
 */
class UserArea(override val id: Int, override val title: String, override var parent: AreaRepresentable?) : AreaRepresentable {
    override val numRoutes: Int
        get() = 0
    override val imageCount: Int
        get() = 0
}
