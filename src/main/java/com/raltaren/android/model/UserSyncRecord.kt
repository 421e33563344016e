package com.raltaren.android.model

import io.realm.RealmObject
import java.util.Date

open class UserSyncRecord : RealmObject() {
    open var type: String = UserSyncType.Todos.getName()
    open var syncDate: Date = Date()

    fun setSyncType(value: UserSyncType) {
        // Stores the enum name, the same string getName returns.
        type = value.name
    }
}
