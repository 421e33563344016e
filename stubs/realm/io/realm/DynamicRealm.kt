// Stand-in for Realm Java written for this project (Realm's native engine can't load here):
// migrations, run on the stored data of a realm file (rows as JSON objects, links as row ids).
package io.realm

import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

fun interface RealmMigration {
    fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long)
}

/** The realm as stored in the file, seen by class name during a migration. */
class DynamicRealm internal constructor(data: JSONObject, schemaJson: JSONObject) {
    val schema: RealmSchema = RealmSchema(data, schemaJson)
}

/** The classes of a stored realm; class names are the model classes' simple names. */
class RealmSchema internal constructor(private val data: JSONObject, private val json: JSONObject) {
    operator fun get(className: String): RealmObjectSchema? =
        if (json.has(className)) RealmObjectSchema(className, json.getJSONObject(className), rows(className)) else null

    fun create(className: String): RealmObjectSchema {
        require(!json.has(className)) { "Class already exists: $className" }
        json.put(className, JSONObject())
        data.put(className, JSONArray())
        return get(className)!!
    }

    private fun rows(className: String): List<JSONObject> {
        val array = data.optJSONArray(className) ?: JSONArray().also { data.put(className, it) }
        return (0 until array.length()).map { array.getJSONObject(it) }
    }
}

/** One stored class: its fields (name to type, "?" marking nullable ones) and its rows. */
class RealmObjectSchema internal constructor(
    internal val className: String,
    private val fields: JSONObject,
    private val rows: List<JSONObject>,
) {
    fun interface Function {
        fun apply(obj: DynamicRealmObject)
    }

    fun hasField(fieldName: String): Boolean = fields.has(fieldName)

    fun addField(fieldName: String, fieldType: Class<*>, vararg attributes: FieldAttribute): RealmObjectSchema {
        val kind = RealmStore.kindOf(fieldType)?.takeIf { it != RealmStore.Kind.LINK && it != RealmStore.Kind.LIST }
            ?: throw IllegalArgumentException("Realm doesn't support this field type: $fieldName($fieldType)")
        val required = fieldType.isPrimitive || FieldAttribute.REQUIRED in attributes
        return add(fieldName, RealmStore.typeName(kind, null, required))
    }

    fun addRealmObjectField(fieldName: String, objectSchema: RealmObjectSchema): RealmObjectSchema =
        add(fieldName, "link:${objectSchema.className}?")

    fun renameField(currentFieldName: String, newFieldName: String): RealmObjectSchema {
        checkField(currentFieldName)
        require(!hasField(newFieldName)) { "Field already exists in '$className': $newFieldName" }
        fields.put(newFieldName, fields.remove(currentFieldName))
        for (row in rows) if (row.has(currentFieldName)) row.put(newFieldName, row.remove(currentFieldName))
        return this
    }

    fun removeField(fieldName: String): RealmObjectSchema {
        checkField(fieldName)
        fields.remove(fieldName)
        for (row in rows) row.remove(fieldName)
        return this
    }

    /** Required fields hold no null: rows with null get the type's default value. */
    fun setRequired(fieldName: String, required: Boolean): RealmObjectSchema {
        checkField(fieldName)
        val type = fields.getString(fieldName).removeSuffix("?")
        require(!type.startsWith("link:") && !type.startsWith("list:")) { "Field '$fieldName' is a link; links are always nullable." }
        fields.put(fieldName, if (required) type else "$type?")
        if (required) for (row in rows) if (row.isNull(fieldName)) row.put(fieldName, RealmStore.defaultJson(type))
        return this
    }

    fun setNullable(fieldName: String, nullable: Boolean): RealmObjectSchema = setRequired(fieldName, !nullable)

    fun transform(function: Function): RealmObjectSchema {
        for (row in rows) function.apply(DynamicRealmObject(row, this))
        return this
    }

    private fun add(fieldName: String, type: String): RealmObjectSchema {
        require(!hasField(fieldName)) { "Field already exists in '$className': $fieldName" }
        fields.put(fieldName, type)
        val value = if (type.endsWith("?")) JSONObject.NULL else RealmStore.defaultJson(type)
        for (row in rows) row.put(fieldName, value)
        return this
    }

    internal fun checkField(fieldName: String) =
        require(hasField(fieldName)) { "Field name '$fieldName' does not exist on schema for '$className'" }
}

/** One stored row during a migration. */
class DynamicRealmObject internal constructor(private val row: JSONObject, private val schema: RealmObjectSchema) {
    fun getDate(fieldName: String): Date? {
        schema.checkField(fieldName)
        return if (row.isNull(fieldName)) null else Date(row.getLong(fieldName))
    }

    fun setString(fieldName: String, value: String?) {
        schema.checkField(fieldName)
        row.put(fieldName, value ?: JSONObject.NULL)
    }
}
