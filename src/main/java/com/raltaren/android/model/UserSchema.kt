/*
 * Groups the eight user-data Realm classes into one module, which a Realm configuration can name
 * to store them together.
 */
package com.raltaren.android.model

import io.realm.annotations.RealmModule

@RealmModule(
    classes = [
        RouteTodo::class,
        RouteTick::class,
        UserRouteRating::class,
        UserPhotoRating::class,
        UserRoute::class,
        UserSyncRecord::class,
        UserLocation::class,
        AreaBookmark::class,
    ]
)
open class UserSchema
