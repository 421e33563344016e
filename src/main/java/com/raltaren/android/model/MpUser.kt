package com.raltaren.android.model

import io.realm.RealmObject
import shared.Owner

open class MpUser : RealmObject(), Owner {
    var id: Int = 0
    var firstName: String = ""
    var lastName: String = ""
    override var displayName: String? = ""

    /**
     * Empty parts are skipped, so there is no stray space; both parts empty gives "".
     */
    override fun getName(): String {
        val name = mutableListOf<String>()

        if (firstName.isNotEmpty()) name.add(firstName)

        if (lastName.isNotEmpty()) name.add(lastName)

        return name.joinToString(" ")
    }
}
