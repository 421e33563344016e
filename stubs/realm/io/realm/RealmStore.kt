// Stand-in for Realm Java written for this project (Realm's native engine can't load here):
// the engine. One RealmStore per realm file keeps the managed objects in memory (shared by every
// Realm instance opened on that file) and writes them to the file as JSON on each commit.
//
// File format: {"version": schemaVersion, "nextId": n, "schema": {Class: {field: type}},
//               "data": {Class: [{"@id": rowId, field: value, ...}]}}
// Class names are the model classes' simple names; dates are epoch milliseconds, byte arrays
// Base64, links the linked row's "@id", lists JSON arrays.
package io.realm

import android.os.Handler
import android.os.Looper
import io.realm.annotations.Ignore
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore

@Suppress("UNCHECKED_CAST")
internal class RealmStore private constructor(val file: File, private val modelClasses: Set<Class<*>>) {

    enum class Kind { STRING, INT, LONG, SHORT, BYTE, FLOAT, DOUBLE, BOOLEAN, DATE, BYTES, LINK, LIST }

    /** A stored field. For LIST, [elem] is the element kind; [target] is the linked class for LINK / LIST of LINK. */
    class FieldInfo(val javaField: Field, val kind: Kind, val elem: Kind?, val target: Class<*>?, val required: Boolean) {
        val name: String get() = javaField.name
        val linksObjects: Boolean get() = kind == Kind.LINK || elem == Kind.LINK
        fun get(obj: Any): Any? = javaField.get(obj)
        fun set(obj: Any, value: Any?) {
            if (value != null || !javaField.type.isPrimitive) javaField.set(obj, value)
        }
    }

    /** A model class as stored: its fields, primary key and @LinkingObjects fields. */
    class ClassInfo private constructor(val cls: Class<*>) {
        val name: String = cls.simpleName
        val fields = ArrayList<FieldInfo>()
        val backlinks = ArrayList<Triple<Field, Class<*>, String>>() // field, source class, source field
        var pk: FieldInfo? = null

        init {
            var c: Class<*>? = cls
            while (c != null && c != RealmObject::class.java && c != Any::class.java) {
                for (f in c.declaredFields) {
                    if (Modifier.isStatic(f.modifiers) || Modifier.isTransient(f.modifiers) || f.isSynthetic ||
                        '$' in f.name || f.isAnnotationPresent(Ignore::class.java)) continue
                    f.isAccessible = true
                    val linking = f.getAnnotation(LinkingObjects::class.java)
                    if (linking != null) {
                        backlinks += Triple(f, typeArgument(f.genericType), linking.value)
                        continue
                    }
                    val kind = kindOf(f.type) ?: unsupported(f)
                    val elemClass = if (kind == Kind.LIST) typeArgument(f.genericType) else null
                    val elem = elemClass?.let { kindOf(it)?.takeIf { k -> k != Kind.LIST } ?: unsupported(f) }
                    val target = if (kind == Kind.LINK) f.type else elemClass?.takeIf { elem == Kind.LINK }
                    val info = FieldInfo(f, kind, elem, target,
                        f.type.isPrimitive || f.isAnnotationPresent(Required::class.java))
                    fields += info
                    if (f.isAnnotationPresent(PrimaryKey::class.java)) pk = info
                }
                c = c.superclass
            }
        }

        val byName: Map<String, FieldInfo> = fields.associateBy { it.name }

        fun newInstance(): Any = cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

        fun schemaJson(): JSONObject = JSONObject().also { json ->
            for (f in fields) json.put(f.name, typeName(f.kind, f.target?.simpleName ?: f.elem?.name?.lowercase(), f.required))
        }

        private fun unsupported(f: Field): Nothing =
            throw IllegalStateException("Field ${cls.simpleName}.${f.name} has type ${f.genericType}, which Realm can't store; mark it @Ignore")

        companion object {
            private val cache = ConcurrentHashMap<Class<*>, ClassInfo>()
            fun of(cls: Class<*>): ClassInfo = cache.getOrPut(cls) { ClassInfo(cls) }
        }
    }

    class Row(val store: RealmStore, val id: Long, val obj: Any, val table: Table) {
        @Volatile var deleted = false
    }

    class Table(val info: ClassInfo) {
        val rows = LinkedHashMap<Long, Row>()
        val byPk = HashMap<Any?, Row>()
    }

    class Listener(val looper: Looper?, val onCommit: () -> Unit)

    @Volatile var alive = true
    /** Bumped on every insert, delete, commit and rollback: live results re-run their query when it moved. */
    @Volatile var version = 0L
        private set
    var schemaVersion = 0L
        private set
    var openCount = 0
    val writeLock = Semaphore(1)
    @Volatile var writer: Realm? = null

    private var nextId = 1L
    private val tables = HashMap<String, Table>()
    private var raw = HashMap<String, JSONArray>()      // stored tables not turned into objects yet
    private var schema = JSONObject()
    private val byId = HashMap<Long, Row>()
    private val plain = IdentityHashMap<Any, Row>()     // rows of models that don't extend RealmObject
    private val deletedSinceCommit = ArrayList<Row>()
    private val recycle = HashMap<Long, Any>()          // instances to reuse when rolling back
    private var committed = ""
    private var fileStamp = 0L to 0L
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val backlinkCache = HashMap<String, Pair<Long, IdentityHashMap<Any, MutableList<Any>>>>()

    // ---------------------------------------------------------------- classes and rows

    fun info(cls: Class<*>): ClassInfo {
        require(modelClasses.isEmpty() || cls in modelClasses) { "${cls.simpleName} is not part of the schema for this Realm" }
        return ClassInfo.of(cls)
    }

    /**
     * Only the code paths that call this refuse writes outside a transaction. Plain field
     * assignments on managed objects are never checked, whereas Realm Java throws
     * IllegalStateException from any setter of a managed object outside a write transaction.
     */
    fun checkWrite() {
        checkNotNull(writer) { "Cannot modify managed objects outside of a write transaction." }
    }

    private fun rowOfHere(obj: Any): Row? = rowOf(obj)?.takeIf { it.store === this }

    /** The table of [info], turning its stored rows into objects on first use. */
    private fun table(info: ClassInfo): Table = tables[info.name] ?: Table(info).also { table ->
        tables[info.name] = table
        val array = raw.remove(info.name) ?: return table
        val loaded = ArrayList<Pair<Row, JSONObject>>()
        for (i in 0 until array.length()) {
            val json = array.getJSONObject(i)
            val id = json.optLong("@id").takeIf { it > 0 } ?: nextId++
            nextId = maxOf(nextId, id + 1)
            val obj = recycle.remove(id)?.takeIf { it.javaClass == info.cls } ?: info.newInstance()
            loaded += register(table, obj, id) to json
        }
        for ((row, json) in loaded) {
            for (f in info.fields) if (json.has(f.name)) {
                // A stored value of an unexpected type falls back to the class default without any
                // error. Realm Java demands a migration when the schema changes.
                try {
                    f.set(row.obj, if (f.kind == Kind.LIST) readList(f, json.getJSONArray(f.name)) else decode(f.kind, f.target, json.get(f.name)))
                } catch (e: Exception) { /* a stored value of another type: keep the class default */ }
            }
            indexPk(row)
        }
    }

    private fun readList(f: FieldInfo, array: JSONArray): RealmList<Any?> {
        val list = RealmList<Any?>()
        list.setRaw((0 until array.length()).mapNotNull { decode(f.elem!!, f.target, array.get(it)) })
        list.attach(this, f)
        return list
    }

    private fun register(table: Table, obj: Any, id: Long): Row {
        val row = Row(this, id, obj, table)
        table.rows[id] = row
        byId[id] = row
        if (obj is RealmObject) obj.realmRow = row else plain[obj] = row
        for ((field, source, sourceField) in table.info.backlinks) {
            val sourceInfo = ClassInfo.of(source)
            field.set(obj, RealmResults<Any>(this, null, sourceInfo) { backlinks(sourceInfo, sourceField)[obj] ?: emptyList() })
        }
        return row
    }

    private fun indexPk(row: Row) {
        val pk = row.table.info.pk ?: return
        row.table.byPk[key(pk.get(row.obj))] = row
    }

    fun findByPk(info: ClassInfo, value: Any?): Any? = synchronized(this) {
        val pk = info.pk!!
        val k = key(value)
        table(info).byPk[k]?.takeIf { !it.deleted && key(pk.get(it.obj)) == k }?.obj
    }

    fun objects(info: ClassInfo): List<Any> = synchronized(this) { table(info).rows.values.map { it.obj } }

    private fun backlinks(source: ClassInfo, fieldName: String): IdentityHashMap<Any, MutableList<Any>> {
        synchronized(this) {
            val cacheKey = source.name + "." + fieldName
            backlinkCache[cacheKey]?.takeIf { it.first == version }?.let { return it.second }
            val f = source.byName[fieldName] ?: throw IllegalArgumentException("No field $fieldName in ${source.name}")
            val map = IdentityHashMap<Any, MutableList<Any>>()
            for (row in table(source).rows.values) {
                val value = f.get(row.obj)
                val targets = if (f.kind == Kind.LIST) (value as? List<*>).orEmpty() else listOf(value)
                for (t in targets) if (t != null && isLive(t)) map.getOrPut(t) { ArrayList() }.add(row.obj)
            }
            backlinkCache[cacheKey] = version to map
            return map
        }
    }

    // ---------------------------------------------------------------- queries

    /** Resolves a dotted field path ("packageRef.id") from [info]. */
    fun path(info: ClassInfo, fieldPath: String): List<FieldInfo> {
        var current = info
        val parts = fieldPath.split('.')
        return parts.mapIndexed { i, part ->
            val f = current.byName[part]
                ?: throw IllegalArgumentException("Invalid query: field '$part' not found in class '${current.name}'.")
            if (i < parts.lastIndex) {
                require(f.linksObjects) { "Invalid query: field '$part' in class '${current.name}' is not a link." }
                current = ClassInfo.of(f.target!!)
            }
            f
        }
    }

    /** The values at the end of [path]; a list on the way gives one value per element, a null link gives null. */
    fun values(obj: Any, path: List<FieldInfo>): List<Any?> {
        var current: List<Any?> = listOf(obj)
        for (f in path) {
            val next = ArrayList<Any?>()
            for (o in current) {
                if (o == null) { next.add(null); continue }
                val v = f.get(o)
                when {
                    f.kind == Kind.LIST -> (v as? List<*>)?.forEach { if (it != null && isLive(it)) next.add(it) }
                    f.kind == Kind.LINK -> next.add(v?.takeIf { isLive(it) })
                    else -> next.add(v)
                }
            }
            current = next
        }
        return current
    }

    fun isLive(obj: Any): Boolean = !(obj is RealmObject && obj.realmRow?.deleted == true)

    // ---------------------------------------------------------------- writes

    /** Copies an unmanaged object graph in; objects with an existing primary key are updated when [update], else rejected. */
    fun copyIn(src: Any, update: Boolean, done: IdentityHashMap<Any, Any> = IdentityHashMap()): Any {
        synchronized(this) {
            done[src]?.let { return it }
            rowOfHere(src)?.let { return src }
            val info = info(src.javaClass)
            val table = table(info)
            var target = info.pk?.let { pk -> findByPk(info, pk.get(src)) }
            if (target != null && !update)
                throw IllegalArgumentException("Primary key value already exists: ${info.pk!!.get(src)} ('${info.name}')")
            val isNew = target == null
            if (target == null) target = info.newInstance()
            done[src] = target
            for (f in info.fields) {
                val value = f.get(src)
                when (f.kind) {
                    Kind.LINK -> f.set(target, value?.let { copyIn(it, update, done) })
                    Kind.LIST -> {
                        val items = (value as? List<*>).orEmpty().filterNotNull()
                            .map { if (f.elem == Kind.LINK) copyIn(it, update, done) else copyValue(it) }
                        val list = (f.get(target) as? RealmList<Any?>)?.takeIf { !isNew && it.store === this } ?: RealmList()
                        list.setRaw(items)
                        list.attach(this, f)
                        f.set(target, list)
                    }
                    else -> f.set(target, copyValue(value))
                }
            }
            if (isNew) indexPk(register(table, target, nextId++))
            version++
            return target
        }
    }

    /** Copies a managed object graph out into new unmanaged objects (links and lists copied too). */
    fun copyOut(src: Any, done: IdentityHashMap<Any, Any> = IdentityHashMap()): Any {
        synchronized(this) {
            done[src]?.let { return it }
            val info = info(src.javaClass)
            val target = info.newInstance()
            done[src] = target
            for (f in info.fields) {
                val value = f.get(src)
                when (f.kind) {
                    Kind.LINK -> f.set(target, value?.let { copyOut(it, done) })
                    Kind.LIST -> f.set(target, RealmList<Any?>().apply {
                        (value as? List<*>).orEmpty().filterNotNull()
                            .forEach { add(if (f.elem == Kind.LINK) copyOut(it, done) else copyValue(it)) }
                    })
                    else -> f.set(target, copyValue(value))
                }
            }
            return target
        }
    }

    private fun copyValue(v: Any?): Any? = when (v) {
        is Date -> Date(v.time)
        is ByteArray -> v.copyOf()
        else -> v
    }

    /** What a managed list or link holds for [value]: the managed object, copied in if needed. */
    fun adopt(value: Any?): Any? =
        if (value !is RealmModel || rowOfHere(value) != null) value
        else copyIn(value, ClassInfo.of(value.javaClass).pk != null)

    fun delete(objects: Collection<Any>) {
        synchronized(this) {
            val gone = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
            for (obj in objects) {
                val row = rowOfHere(obj) ?: continue
                row.deleted = true
                row.table.rows.remove(row.id)
                byId.remove(row.id)
                plain.remove(obj)
                deletedSinceCommit += row
                gone += obj
            }
            if (gone.isEmpty()) return
            val classes = gone.map { it.javaClass }.toSet()
            for (table in tables.values) for (f in table.info.fields) {
                if (!f.linksObjects || classes.none { f.target!!.isAssignableFrom(it) }) continue
                for (row in table.rows.values) {
                    val value = f.get(row.obj)
                    if (f.kind == Kind.LINK && value in gone) f.set(row.obj, null)
                    if (f.kind == Kind.LIST) (value as? RealmList<*>)?.removeIf { it in gone }
                }
            }
            version++
        }
    }

    fun deleteAll() = synchronized(this) {
        for (row in byId.values) { row.deleted = true; deletedSinceCommit += row }
        for (table in tables.values) { table.rows.clear(); table.byPk.clear() }
        byId.clear()
        plain.clear()
        raw.keys.forEach { raw[it] = JSONArray() }
        version++
    }

    // ---------------------------------------------------------------- commit, rollback, file

    fun commit() = synchronized(this) {
        // Links and list elements set on managed objects through plain setters: copy unmanaged ones in.
        for (table in tables.values.toList()) for (row in table.rows.values.toList()) for (f in table.info.fields) {
            // An unmanaged object set on a managed object's link or list stays unmanaged until
            // this commit copies it in, so reads inside the transaction still see that instance.
            // Realm Java copies it into the realm as soon as it is set.
            val value = f.get(row.obj) ?: continue
            if (f.kind == Kind.LINK) {
                f.set(row.obj, if (isLive(value)) adopt(value) else null)
            } else if (f.kind == Kind.LIST) {
                val list = value as? RealmList<Any?> ?: RealmList<Any?>().also { it.setRaw(value as List<Any?>) }
                if (list.store !== this || f.elem == Kind.LINK) {
                    list.setRaw(list.filter { it != null && isLive(it) }.map { adopt(it) })
                    list.attach(this, f)
                    f.set(row.obj, list)
                }
            }
        }
        // Rebuilding the index lets a managed object's primary key field be changed in place, with
        // the last row winning on duplicates. Realm Java throws when a primary key of a managed
        // object is changed.
        for (table in tables.values) { table.byPk.clear(); table.rows.values.forEach(::indexPk) }
        committed = toJson()
        save()
        deletedSinceCommit.clear()
        version++
    }

    /** Back to the last committed state; objects that existed then are reused and reset. */
    fun rollback() = synchronized(this) {
        val infos = tables.values.map { it.info }
        for (row in byId.values + deletedSinceCommit) { recycle[row.id] = row.obj; row.deleted = true }
        tables.clear(); byId.clear(); plain.clear(); deletedSinceCommit.clear()
        read(JSONObject(committed))
        infos.forEach { table(it) }
        recycle.clear()
        version++
    }

    private fun read(json: JSONObject) {
        nextId = json.optLong("nextId", 1L)
        schema = json.optJSONObject("schema") ?: JSONObject()
        raw = HashMap()
        val data = json.optJSONObject("data") ?: JSONObject()
        for (name in data.keys()) raw[name] = data.getJSONArray(name)
    }

    private fun toJson(): String {
        val data = JSONObject()
        for ((name, array) in raw) data.put(name, array)
        for (table in tables.values) {
            val array = JSONArray()
            for (row in table.rows.values) {
                val json = JSONObject().put("@id", row.id)
                for (f in table.info.fields) {
                    val value = f.get(row.obj)
                    json.put(f.name, if (f.kind == Kind.LIST && value != null)
                        JSONArray().also { a -> (value as List<*>).forEach { a.put(encode(f.elem!!, it)) } }
                    else encode(f.kind, value))
                }
                array.put(json)
            }
            data.put(table.info.name, array)
        }
        for (cls in modelClasses) schema.put(cls.simpleName, ClassInfo.of(cls).schemaJson())
        for (table in tables.values) schema.put(table.info.name, table.info.schemaJson())
        return JSONObject().put("version", schemaVersion).put("nextId", nextId)
            .put("schema", schema).put("data", data).toString()
    }

    private fun save() {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(committed)
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        fileStamp = file.lastModified() to file.length()
    }

    private fun encode(kind: Kind, v: Any?): Any = when {
        v == null -> JSONObject.NULL
        kind == Kind.DATE -> (v as Date).time
        kind == Kind.BYTES -> Base64.getEncoder().encodeToString(v as ByteArray)
        kind == Kind.FLOAT || kind == Kind.DOUBLE -> (v as Number).toDouble().let { if (it.isFinite()) it else it.toString() }
        kind == Kind.LINK -> rowOfHere(v)?.id ?: JSONObject.NULL
        else -> v
    }

    private fun decode(kind: Kind, target: Class<*>?, v: Any?): Any? {
        if (v == null || v == JSONObject.NULL) return null
        val n = { v as? Number ?: v.toString().toDouble() }
        return when (kind) {
            Kind.STRING -> v.toString()
            Kind.INT -> n().toInt()
            Kind.LONG -> n().toLong()
            Kind.SHORT -> n().toShort()
            Kind.BYTE -> n().toByte()
            Kind.FLOAT -> n().toFloat()
            Kind.DOUBLE -> n().toDouble()
            Kind.BOOLEAN -> v as? Boolean ?: v.toString().toBooleanStrict()
            Kind.DATE -> Date(n().toLong())
            Kind.BYTES -> Base64.getDecoder().decode(v.toString())
            Kind.LINK -> n().toLong().let { id -> byId[id]?.obj ?: run { table(ClassInfo.of(target!!)); byId[id]?.obj } }
            Kind.LIST -> null
        }
    }

    private fun load(config: RealmConfiguration) {
        val text = if (file.exists()) file.readText() else null
        var json = text?.let { JSONObject(it) }
        val stored = json?.optLong("version") ?: config.schemaVersion
        require(stored <= config.schemaVersion) { "Provided schema version ${config.schemaVersion} is less than last set version $stored." }
        // Only the stored version number decides whether migration runs. A model whose fields
        // changed under the same version loads silently, where Realm Java requires a migration or
        // throws.
        if (json != null && stored < config.schemaVersion) {
            if (config.deleteIfMigrationNeeded) json = null
            else {
                // Realm Java throws RealmMigrationNeededException here. This plain
                // IllegalStateException is not caught by handlers written for that exception.
                val migration = config.migration
                    ?: throw IllegalStateException("Migration is required due to schema version $stored < ${config.schemaVersion} of ${file.path}")
                if (!json.has("data")) json.put("data", JSONObject())
                if (!json.has("schema")) json.put("schema", JSONObject())
                migration.migrate(DynamicRealm(json.getJSONObject("data"), json.getJSONObject("schema")), stored, config.schemaVersion)
            }
        }
        if (json != null) read(json)
        schemaVersion = config.schemaVersion
        if (json == null || stored != config.schemaVersion) {
            committed = toJson()
            save()
        } else {
            committed = text!!
            fileStamp = file.lastModified() to file.length()
        }
    }

    // ---------------------------------------------------------------- change listeners

    fun addListener(looper: Looper? = Looper.myLooper(), onCommit: () -> Unit): Listener =
        Listener(looper, onCommit).also { listeners += it }

    fun removeListener(listener: Listener) {
        listeners -= listener
    }

    /** Runs each listener on the looper thread it was added on, or right here when it has none. */
    fun notifyListeners() {
        for (l in listeners) {
            val looper = l.looper
            // A listener with no looper is called synchronously on the committing thread. Realm
            // Java refuses to register change listeners on a thread without a Looper.
            if (looper == null || looper.thread === Thread.currentThread()) l.onCommit()
            else Handler(looper).post { if (l in listeners) l.onCommit() }
        }
    }

    companion object {
        private val registry = HashMap<String, RealmStore>()

        fun open(config: RealmConfiguration): RealmStore = synchronized(registry) {
            val file = File(config.path)
            var store = registry[config.path]
            if (store != null && store.openCount == 0 && (store.schemaVersion != config.schemaVersion ||
                        store.fileStamp != (file.lastModified() to file.length()))) {
                store.alive = false // the file changed behind our back: read it again
                store = null
            }
            if (store == null) {
                store = RealmStore(file, config.modelClasses).also { it.load(config) }
                registry[config.path] = store
            }
            store.openCount++
            store
        }

        fun release(store: RealmStore) = synchronized(registry) { store.openCount-- }

        /** The row of a managed object of a live store. */
        fun rowOf(obj: Any): Row? =
            if (obj is RealmObject) obj.realmRow?.takeIf { it.store.alive && !it.deleted }
            else synchronized(registry) { registry.values.toList() }.firstNotNullOfOrNull { s -> synchronized(s) { s.plain[obj] } }

        fun kindOf(c: Class<*>): Kind? = when (c) {
            String::class.java -> Kind.STRING
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> Kind.INT
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> Kind.LONG
            Short::class.javaPrimitiveType, Short::class.javaObjectType -> Kind.SHORT
            Byte::class.javaPrimitiveType, Byte::class.javaObjectType -> Kind.BYTE
            Float::class.javaPrimitiveType, Float::class.javaObjectType -> Kind.FLOAT
            Double::class.javaPrimitiveType, Double::class.javaObjectType -> Kind.DOUBLE
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> Kind.BOOLEAN
            Date::class.java -> Kind.DATE
            ByteArray::class.java -> Kind.BYTES
            else -> when {
                RealmModel::class.java.isAssignableFrom(c) -> Kind.LINK
                RealmList::class.java.isAssignableFrom(c) -> Kind.LIST
                else -> null
            }
        }

        /** The schema type of a field: "int", "string?", "link:Area?", "list:Image", "list:string". */
        fun typeName(kind: Kind, target: String?, required: Boolean): String =
            when (kind) { Kind.LINK -> "link:$target"; Kind.LIST -> "list:$target"; else -> kind.name.lowercase() } +
                if (required || kind == Kind.LIST) "" else "?"

        /** The stored value a required field of [type] starts with. */
        fun defaultJson(type: String): Any = when (type.removeSuffix("?")) {
            "string", "bytes" -> ""
            "float", "double" -> 0.0
            "boolean" -> false
            else -> 0
        }

        private fun key(v: Any?): Any? = if (v is Number && v !is Float && v !is Double) v.toLong() else v

        private fun typeArgument(t: Type): Class<*> {
            var arg = (t as? ParameterizedType)?.actualTypeArguments?.get(0)
                ?: throw IllegalStateException("Can't tell the element type of $t")
            if (arg is WildcardType) arg = arg.upperBounds[0]
            if (arg is ParameterizedType) arg = arg.rawType
            return arg as Class<*>
        }
    }
}
