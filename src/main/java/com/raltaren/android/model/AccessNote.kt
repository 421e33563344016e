package com.raltaren.android.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * An access note (alert) shown on areas and routes: note is its title, details its text.
 */
open class AccessNote : RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var details: String = ""
    var note: String = ""
    var packageRef: PackageRef? = null
}
