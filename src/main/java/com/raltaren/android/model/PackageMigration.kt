package com.raltaren.android.model

import io.realm.DynamicRealm
import io.realm.RealmMigration

object PackageMigration : RealmMigration {
    // The package schema has no migrations.
    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
    }
}
