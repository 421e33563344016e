package com.raltaren.android.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * An area the user bookmarked (user realm).
 */
open class AreaBookmark : RealmObject() {
    @PrimaryKey
    var areaId: Int = 0
    var dateAdded: Date = Date()
}
