/*
 * Keeps one date per sync type. The type name is the primary key, so each UserSyncType has at most
 * one record.
 */
package com.raltaren.android.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class UserSyncRecord : RealmObject() {
    @PrimaryKey
    open var rawSyncType: String = UserSyncType.Todos.getName()
    open var date: Date = Date()

    fun setSyncType(value: UserSyncType) {
        rawSyncType = value.name
    }
}
