/*
 * A Realm module whose schema holds only the TrailPoint model class.
 */
package com.raltaren.android.map

import io.realm.annotations.RealmModule

import app.map.TrailPoint

@RealmModule(classes = arrayOf(TrailPoint::class))
open class MapPointSchema
