package com.raltaren.android.model

import app.geo.BoundingBox
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.Ignore
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import net.daldetra.aputils.utils.Location
import org.json.JSONArray
import java.util.ArrayList
import java.util.Date

/**
 * An area of a package. Bounds l, r, t, b are in the same units as x and y; y grows northward,
 * so t is the largest y and b the smallest.
 */
open class Area : RealmObject(), AreaRepresentable, PhotoModel, Location, BoundingBox {
    @PrimaryKey
    override var id: Int = 0

    /**
     * Set by the parser and read by the installer to find parentArea.
     */
    @Ignore
    var parentId: Int = 0

    var parentArea: Area? = null

    override var title: String = ""
    var sortTitle: String = ""

    override var numRoutes: Int = 0
    var numRock: Int = 0
    var numMixed: Int = 0
    var numTrad: Int = 0
    var numTR: Int = 0
    var numSport: Int = 0
    var numBoulder: Int = 0
    var numAid: Int = 0
    var numIce: Int = 0
    var numAlpine: Int = 0

    override var x: Int = 0
    override var y: Int = 0

    var popularity: Float = 0f
    var photoCount: Int = 0
    var climate: ByteArray? = null

    /**
     * The "classics" JSON array as UTF-8 bytes; classicsJson holds it between parser and installer.
     */
    var classics: ByteArray? = null
    @Ignore
    var classicsJson: JSONArray? = null

    /**
     * Comma-separated ids of the ancestors, root first.
     */
    var parentIds: String = ""
    var level: Int = 0
    var numRoutesThisArea: Int = 0
    var numMappedSubAreas: Int = 0
    var numMappedRoutes: Int = 0
    var l: Int = 0
    var r: Int = 0
    var t: Int = 0
    var b: Int = 0

    var accessNotes: RealmList<AccessNote> = RealmList()
    @Ignore
    var accessNoteIds: MutableList<Int> = ArrayList()
    var comments: RealmList<Comment> = RealmList()
    override var images: RealmList<Image> = RealmList()

    var owner: MpUser? = null
    var thumbnail: ByteArray? = null
    var createdDate: Date? = null
    var updatedAt: Date? = null
    var downloadPhotosDate: Date? = null
    override var packageRef: PackageRef? = null

    @LinkingObjects("area")
    val routes: RealmResults<Route>? = null

    @LinkingObjects("parentArea")
    val childAreas: RealmResults<Area>? = null

    /**
     * Children first, then their descendants, depth first.
     */
    val allDescendantAreas: List<Area>
        get() = childAreas?.flatMap { listOf(it) + it.allDescendantAreas } ?: listOf()

    fun countChildAreas(): Int = childAreas?.size ?: 0

    override fun top(): Int = t
    override fun left(): Int = l
    override fun bottom(): Int = b
    override fun right(): Int = r

    override val parent: AreaRepresentable?
        get() = parentArea

    override val imageCount: Int
        get() = images.size

    override fun saveLastPhotoSync(lastPhotoSync: Date?) {
        updatedAt = lastPhotoSync
    }

    override fun newestPhotoDate(): Date? = downloadPhotosDate

    override fun lastPhotoSync(): Date? = updatedAt
}
