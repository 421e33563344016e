package com.raltaren.android.model

import io.realm.RealmObject
import io.realm.annotations.Ignore
import shared.Owner
import shared.Photo
import shared.RatedPhoto

open class Image : RealmObject(), InstallableModel, Photo, RatedPhoto {
    override var id: Int = 0
    override var caption: String = ""
    override var credit: String = ""

    var width: Int = 0
    var height: Int = 0

	var orientation: Int = 0
    var sortOrder: Int = 0
    var titleText: String = ""
    var packageRef: PackageRef? = null

    var owner: MpUser? = null
    override var rating: Float = 0f
    override var views: Int = 0

    @Ignore
    override val count: Int = 0
    @Ignore
    var ratingCount: Int? = null

    override val title: String
        get() = titleText

    // Images carry no subtitle.
    override val subtitle: String?
        get() = null

    override val author: Owner?
        get() = owner

    /**
     * Backticked because package is a Kotlin keyword; the stored field is packageRef, the name the
     * version 11 migration gives it.
     */
    override val `package`: PackageRef?
        get() = packageRef
}
