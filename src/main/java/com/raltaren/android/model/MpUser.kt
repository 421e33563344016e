/*
 * Realm record for a user who owns photos, keyed by id.
 */
package com.raltaren.android.model

import app.photo.model.Owner
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class MpUser : RealmObject(), Owner {
    @PrimaryKey
    var id: Int = 0
    var firstName: String = ""
    var lastName: String = ""
    override var avatar: String? = ""

    /**
     * Only non-empty parts are joined with a space, so "Ana" and "" give "Ana", and two empty
     * parts give "".
     */
    override val name: String get() {
        val name = mutableListOf<String>()

        if (firstName.isNotEmpty()) name.add(firstName)

        if (lastName.isNotEmpty()) name.add(lastName)

        return name.joinToString(" ")
    }
}
