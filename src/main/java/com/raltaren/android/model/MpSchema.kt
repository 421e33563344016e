/*
 * Realm module listing the nine classes stored with the main schema; Package is not among them.
 */
package com.raltaren.android.model

import io.realm.annotations.RealmModule

@RealmModule(
    classes = [
        PackageRef::class,
        AccessNote::class,
        MpUser::class,
        Image::class,
        Area::class,
        Route::class,
        Tick::class,
        Comment::class,
        Trail::class
    ]
)
class MpSchema
