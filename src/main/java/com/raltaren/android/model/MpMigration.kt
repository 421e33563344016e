/*
 * Upgrades stored data in the main Realm schema step by step. Each block runs when the stored
 * version is below its threshold, so a file at version 9 passes through every block in order. The
 * steps make avatars nullable, rename package links, add the Trail class and extra Area fields,
 * and give Tick a formatted date. When realm is null, schema is null and no block changes
 * anything.
 */
package com.raltaren.android.model

import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.FieldAttribute
import io.realm.RealmMigration
import java.text.SimpleDateFormat

object MpMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
        val schema = realm?.schema

        if (oldVersion < 10L && schema != null) {
            val userSchema = schema.get("MpUser")
            userSchema?.setNullable("avatar", true)
        }

        // Renames each listed class's package link to packageRef, the name the model classes use,
        // and makes Tick ids and Comment dates required.
        if (oldVersion < 11L && schema != null) {
            schema["Tick"]?.renameField("package", "packageRef")
            schema["Comment"]?.renameField("package", "packageRef")
            schema["Image"]?.renameField("package", "packageRef")
            schema["Route"]?.renameField("package", "packageRef")
            schema["Area"]?.renameField("package", "packageRef")
            schema["AccessNote"]?.renameField("package", "packageRef")
            schema["Tick"]?.setRequired("id", true)
            schema["Comment"]?.setRequired("date", true)
        }

        // New trails stuff
        if (oldVersion < 12L && schema != null) {
            // Builds the Trail class field by field; its packageRef link is added only when a
            // PackageRef class exists in the schema.
            val trailSchema = schema.create("Trail")
            if (trailSchema != null) {
                trailSchema.addField("id", Int::class.java, FieldAttribute.PRIMARY_KEY)
                trailSchema.addField("title", String::class.java)
                trailSchema.addField("desc", String::class.java)
                trailSchema.addField("pointsData", ByteArray::class.java)
                trailSchema.addField("length", Int::class.java)
                trailSchema.addField("ascent", Float::class.java)
                trailSchema.addField("descent", Float::class.java)
                trailSchema.addField("x", Int::class.java, FieldAttribute.INDEXED)
                trailSchema.addField("y", Int::class.java, FieldAttribute.INDEXED)
                trailSchema.addField("l", Int::class.java)
                trailSchema.addField("r", Int::class.java)
                trailSchema.addField("t", Int::class.java)
                trailSchema.addField("b", Int::class.java)

                val pkgSchema = schema.get("PackageRef")
                if (pkgSchema != null) {
                    trailSchema.addRealmObjectField("packageRef", pkgSchema)
                }
            }
        }

        // Adds the count, level and t/l/b/r fields to Area; the step is skipped when the schema
        // has no Area class.
        if (oldVersion < 13L && schema != null) {
            val areaSchema = schema.get("Area")
            if (areaSchema != null) {
                areaSchema.addField("numRoutesThisArea", Int::class.java)
                areaSchema.addField("numMappedSubAreas", Int::class.java)
                areaSchema.addField("numMappedRoutes", Int::class.java)
                areaSchema.addField("level", Int::class.java)
                areaSchema.addField("t", Int::class.java)
                areaSchema.addField("l", Int::class.java)
                areaSchema.addField("b", Int::class.java)
                areaSchema.addField("r", Int::class.java)
            }
        }

        // Ticks get a formatted date string in place of the old date field.
        if (oldVersion < 14L) {
            // One formatter from createDateFormat serves every Tick, acting as the receiver that
            // formatDateString needs.
            with(createDateFormat()) {
                schema?.get("Tick")?.apply {
                    addField("dateString", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
                    // transform must run before removeField, because formatDateString reads each
                    // object's old date field.
                    transform { formatDateString(it) }
                    removeField("date")
                }
            }
        }
    }

    /**
     * Formats one Tick's old date and writes the result into dateString.
     */
    private fun SimpleDateFormat.formatDateString(obj: DynamicRealmObject) {
        obj.setString("dateString", format(obj.getDate("date")))
    }
}
