/*
 * Realm record of one location fix (lat, lon, altitude, accuracy) tied to a model through
 * `modelId` and `modelType`. It carries sync bookkeeping fields, with a random UUID as `appId`
 * key.
 */
package com.raltaren.android.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.UUID

open class UserLocation : RealmObject(), RealmUserModel {
    /**
     * Must hold a ModelType constant name, because modelType reads it back with valueOf.
     */
    open var rawModelType: String = "Area"

    open var date: Date = Date()

    @PrimaryKey
    override var appId: String = UUID.randomUUID().toString()

    override var stateName: String = "New"

    var updatedAt: Date = Date()

    override var lastModified: Date = Date()

    override var lastSynced: Date? = null

    override var id: Int = 0

    open var modelId: Int = 0

    open var lat: Double = 0.toDouble()

    open var lon: Double = 0.toDouble()

    open var altitude: Double = 0.toDouble()

    open var accuracy: Double = 0.toDouble()

    /**
     * The setter stores `value.name`, so any value set here reads back the same; an unknown stored
     * name makes the getter throw.
     */
    var modelType: ModelType
        get() = ModelType.valueOf(rawModelType)
        set(value) = run { rawModelType = value.name }
}
