/*
 * Realm-persisted route record that satisfies several model interfaces by mapping their members
 * onto its own fields. Both rating members come from stars, gradeDescription from grade, and
 * parent from area. Photo-sync bookkeeping reuses lastUpdated as the last sync time and
 * downloadPhotosDate as the newest photo date, so saving a photo sync overwrites lastUpdated.
 */
package com.raltaren.android.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.util.ArrayList
import java.util.Date

open class Route: RealmObject(),
		RouteRepresentable, ImageModel,
		PhotoModel, InstallableModel {
	/**
	 * Realm primary key, so each stored route needs a distinct id.
	 */
	@PrimaryKey
	override var id: Int = 0

	override var numPitches: Int = 0

	open var name: String = ""

	open var commentCount: Int = 0

	override var title: String = ""

	open var sortTitle: String = ""

	open var location: String = ""

	override var type: String = ""

	open var stars: Float = 0f

	open var numVotes: Int = 0

	open var grade: String = ""

	open var fa: String = ""

	open var description: String = ""

	override var difficultyIndex: Int = 0

	open var tickCount: Int = 0

	open var popularity: Float = 0f

	open var heightValue: Int = 0

	open var positionInArea: Int = 0

	/**
	 * Persisted as one String, while parentId below exists only on the in-memory instance.
	 */
	open var parentIds: String = ""

	/**
	 * Skipped by Realm, so the value is lost when the route is reloaded from the database.
	 */
	@Ignore
	var parentId: Int = 0

	open var thumbnail: ByteArray? = null

	open var author: MpUser? = null

	open var area: Area? = null

	override var favoriteCount: Int = 0
	override var priority: Int = 0
	override var height: Int = 0
	override var order: Int = 0
	override var ratingCount: Int = 0
	override var photoCount: Int = 0
	override var summary: String = ""

	open var lastUpdated: Date? = null
	open var createdDate: Date? = null

	open var lastAccessed: Date? = null
	open var packageDate: Date? = null
	open var downloadPhotosDate: Date? = null
	open var primaryImage: Image? = null

	override var packageRef: PackageRef? = null

	override var images: RealmList<Image> = RealmList()
	open var ticks: RealmList<Tick> = RealmList()
	open var comments: RealmList<Comment> = RealmList()
	open var accessNotes: RealmList<AccessNote> = RealmList()

	/**
	 * Unlike the Realm lists above, this is a plain ArrayList, filled by the parser and read by the
	 * installer to link accessNotes.
	 */
	@Ignore
	var accessNoteIds: MutableList<Int> = ArrayList()

	override val gradeDescription: String
		get() = grade

	/**
	 * The community star rating.
	 */
	override val averageRating: Float
		get() = stars

	override val ratingValue: Float
		get() = stars

	override val parent: AreaRepresentable?
		get() = area

	/**
	 * Counts only the images list, independent of accessNoteIds.
	 */
	open val imageCount: Int
		get() = images.size

	/**
	 * Writes the same field that lastPhotoSync reads, and passing null clears it.
	 */
	override fun saveLastPhotoSync(lastPhotoSync: Date?) {
		lastUpdated = lastPhotoSync
	}

	override fun newestPhotoDate(): Date? = downloadPhotosDate

	override fun lastPhotoSync(): Date? = lastUpdated
}
