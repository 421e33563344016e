package com.raltaren.android.model

import io.realm.RealmObject
import java.util.Date
import java.util.UUID

open class UserLocation : RealmObject(), RealmUserModel {
    /**
     * Must hold a ModelType constant name, because type reads it back with valueOf.
     */
    open var rawModelType: String = "Area"

    open var createdAt: Date = Date()

    override var uuid: String = UUID.randomUUID().toString()

    override var stateName: String = "New"

    var updatedAt: Date = Date()

    override var modifiedAt: Date = Date()

    override var syncedAt: Date? = null

    override var id: Int = 0

    open var modelId: Int = 0

    open var latitude: Double = 0.toDouble()

    open var longitude: Double = 0.toDouble()

    open var altitude: Double = 0.toDouble()

    /**
     * valueOf throws IllegalArgumentException when rawModelType matches no ModelType name.
     */
    var type: ModelType
        get() = ModelType.valueOf(rawModelType)
        set(value) = run { rawModelType = value.name }
}
