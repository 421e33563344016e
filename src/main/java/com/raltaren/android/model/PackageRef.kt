/*
 * Realm record linking a model to a package by id and date.
 */
package com.raltaren.android.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class PackageRef : RealmObject() {
	@PrimaryKey
	var id: Int = 0
	var date: Date? = null
}
