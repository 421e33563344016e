/*
 * Realm migration that upgrades the user schema step by step. It marks fields required and adds
 * `AreaBookmark` at version 1, then turns the tick dates into strings at version 2.
 */
package com.raltaren.android.model

import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.FieldAttribute
import io.realm.RealmMigration
import java.text.SimpleDateFormat
import java.util.Date

object UserMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
        // A null realm gives a null schema, so both steps are skipped and nothing changes.
        val schema = realm?.schema

        // Steps test "less than" rather than equality, so a version-0 file runs this block and
        // then the version-2 block in order.
        if (oldVersion < 1 && schema != null) {
            schema.create("AreaBookmark")
                .addField("areaId", Int::class.java, FieldAttribute.PRIMARY_KEY)
                .addField("dateAdded", Date::class.java, FieldAttribute.REQUIRED)
            // `schema.get` gives null for an absent class, and `?.` then skips that change.
            schema.get("RouteTick")?.setRequired("date", true)
            schema.get("UserLocation")?.setRequired("rawModelType", true)
            schema.get("UserRoute")?.setRequired("parentIds", true)
            schema.get("UserRoute")?.setRequired("parents", true)
            schema.get("UserRoute")?.setRequired("title", true)
            schema.get("UserRoute")?.setRequired("type", true)
            schema.get("UserRoute")?.setRequired("summary", true)
            schema.get("UserSyncRecord")?.setRequired("rawSyncType", true)
            schema.get("UserSyncRecord")?.setRequired("date", true)

        }


        // Add `dateString` for RouteTick, copy the formatted dates into it, then remove the old `date` property.
        if (oldVersion < 2 && schema != null) {
            // One formatter serves both transforms, so `RouteTick` and `UserRoute` date strings
            // share a format.
            val df = createDateFormat()
            schema.get("RouteTick")?.let {
                it.addField("dateString", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
                // Must run before `removeField`, because `copyTickDate` reads the old `date`
                // column.
                it.transform { obj -> copyTickDate(df, obj) }
                it.removeField("date")
            }

            // Steps:
            //   - Add temporary `String` variant of `UserRoute.latestTickDate`
            //   - Copy data
            //   - Delete original `Date` variant of `UserRoute.latestTickDate`
            //   - Rename temporary property
            schema.get("UserRoute")?.let {
                // Added without `REQUIRED`, so rows whose `latestTickDate` is null keep a null
                // string; `copyLatestTickDate` skips them.
                it.addField("latestTickDate_temp", String::class.java)
                it.transform { obj -> copyLatestTickDate(df, obj) }
                it.removeField("latestTickDate")
                // The rename comes last because the name `latestTickDate` stays taken until the
                // old field is removed.
                it.renameField("latestTickDate_temp", "latestTickDate")
            }

        }
    }

    private fun copyTickDate(dateFormatter: SimpleDateFormat, obj: DynamicRealmObject) {
        // `date` was made required in the version-1 step, so it is expected to be non-null here.
        obj.setString("dateString", dateFormatter.format(obj.getDate("date")))
    }

    private fun copyLatestTickDate(dateFormatter: SimpleDateFormat, obj: DynamicRealmObject) {
        val tickDate = obj.getDate("latestTickDate")
        if (tickDate != null) {
            obj.setString("latestTickDate_temp", dateFormatter.format(tickDate))
        }
    }
}
