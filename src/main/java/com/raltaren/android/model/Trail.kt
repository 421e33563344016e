package com.raltaren.android.model

import be.a_2
import io.realm.RealmObject
import net.daldetra.aputils.utils.Location

open class Trail : RealmObject(), InstallableModel, Location, a_2 {
    override var id: Int = 0
    override var packageRef: PackageRef? = null
    /**
     * Nullable, but defaults to an empty string rather than null.
     */
    open var title: String? = ""
    open var description: String? = null
    open var mapBytes: ByteArray? = null
    open var rating: Int = 0
    open var averageRating: Float = 0f
    open var latitude: Float = 0f
    /**
     * x and y come from Location and are stored separately from latitude.
     */
    override var x: Int = 0
    override var y: Int = 0
    override var sortKey: Int = 0
    override var ticks: Int = 0
    override var height: Int = 0
    override var priority: Int = 0
}
