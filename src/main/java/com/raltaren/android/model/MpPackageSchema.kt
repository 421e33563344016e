/*
 * Realm module whose only class is Package, kept apart from MpSchema.
 */
package com.raltaren.android.model

import io.realm.annotations.RealmModule

@RealmModule(
    classes = [
        Package::class
    ]
)
class MpPackageSchema
