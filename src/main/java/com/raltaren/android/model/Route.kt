package com.raltaren.android.model

import io.realm.RealmList
import io.realm.RealmObject
import photos.PhotoContainer
import java.util.ArrayList
import java.util.Date

open class Route: RealmObject(),
		RouteRepresentable, PhotoContainer, ImageModel,
		PhotoModel, InstallableModel {
	override var id: Int = 0

	open var pitches: Int = 0

	open var name: String = ""

	open var commentCount: Int = 0

	override var title: String = ""

	open var location: String = ""

	open var climbingType: String = ""

	override var averageRating: Float = 0f

	open var stars: Int = 0

	open var grade: String = ""

	open var description: String = ""

	override var difficultyIndex: Int = 0

	open var tickCount: Int = 0

	open var popularity: Float = 0f

	override var thumbnail: ByteArray? = null

	open var author: MpUser? = null

	open var area: Area? = null

	override var favoriteCount: Int = 0
	override var priority: Int = 0
	override var height: Int = 0
	override var order: Int = 0
	override var ratingCount: Int = 0
	override var photoCount: Int = 0
	override var summary: String = ""

	override var lastUpdated: Date? = null
	override var createdDate: Date? = null

	open var lastAccessed: Date? = null
	open var primaryImage: Image? = null

	override var packageRef: PackageRef? = null

	override var images: RealmList<Image> = RealmList()
	open var ticks: RealmList<Tick> = RealmList()
	open var comments: RealmList<Comment> = RealmList()
	open var accessNotes: RealmList<AccessNote> = RealmList()

	/**
	 * Unlike the Realm lists above, this is a plain ArrayList.
	 */
	var photoIds: MutableList<Int> = ArrayList()

	/**
	 * Always mirrors grade, so changing grade changes this.
	 */
	override val gradeDescription: String
		get() = grade

	/**
	 * Null whenever area is null.
	 */
	override val parent: AreaRepresentable?
		get() = area

	/**
	 * Counts only the images list, independent of photoCount and photoIds.
	 */
	open val imageCount: Int
		get() = images.size
}
