/*
 * Realm-stored trail holding raw point bytes plus length, ascent and descent. The integer x, y and
 * l, r, t, b fields back `Location` and `BoundingBox`.
 */
package com.raltaren.android.model

import app.geo.BoundingBox
import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import net.daldetra.aputils.utils.Location

open class Trail : RealmObject(), InstallableModel, Location, BoundingBox {
    @PrimaryKey
    override var id: Int = 0
    override var packageRef: PackageRef? = null
    open var title: String? = ""
    open var desc: String? = null
    open var pointsData: ByteArray? = null
    open var length: Int = 0
    open var ascent: Float = 0f
    open var descent: Float = 0f
    /**
     * x and y (the first point) come from Location; l, r, t, b bound all points.
     */
    @Index
    override var x: Int = 0
    @Index
    override var y: Int = 0
    var l: Int = 0
    var r: Int = 0
    var t: Int = 0
    var b: Int = 0

    /**
     * These return the stored fields unchanged; nothing here recomputes the box from `pointsData`,
     * so whoever writes the trail keeps them consistent.
     */
    override fun top(): Int = t
    override fun left(): Int = l
    override fun bottom(): Int = b
    override fun right(): Int = r
}
