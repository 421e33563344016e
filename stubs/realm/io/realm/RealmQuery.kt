// Stand-in for Realm Java written for this project (Realm's native engine can't load here):
// queries on fields by name (dotted paths follow links and lists), evaluated by scanning the objects.
package io.realm

import java.util.Date

class RealmQuery<E> internal constructor(
    private val store: RealmStore,
    private val realm: Realm?,
    private val info: RealmStore.ClassInfo,
    private val source: () -> List<Any>,
    private val fromTable: Boolean,
) {
    /** Conditions ANDed within an alternative; alternatives (split by or()) ORed. */
    private class Group {
        val alternatives = mutableListOf(mutableListOf<(Any) -> Boolean>())
        fun test(obj: Any) = alternatives.any { all -> all.all { it(obj) } }
    }

    private val root = Group()
    private val groups = ArrayDeque(listOf(root))
    private val sorts = ArrayList<Pair<List<RealmStore.FieldInfo>, Sort>>()
    private var pkValue: Any? = null
    private var hasPkValue = false

    /** Adds a condition that holds when any value at the end of [fieldName]'s path passes [test]. */
    private fun where(fieldName: String, test: (Any?) -> Boolean): RealmQuery<E> {
        val path = store.path(info, fieldName)
        groups.last().alternatives.last().add { obj -> store.values(obj, path).any(test) }
        return this
    }

    private fun eq(fieldName: String, value: Any?): RealmQuery<E> {
        if (fromTable && groups.size == 1 && !hasPkValue && value != null && info.pk?.name == fieldName) {
            pkValue = value
            hasPkValue = true
        }
        return where(fieldName) { same(it, value) }
    }

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = eq(fieldName, value)
    /**
     * Case-insensitive matching here uses Kotlin's full Unicode case folding, while Realm Java
     * ignores case only for Latin characters.
     */
    fun equalTo(fieldName: String, value: String?, casing: Case): RealmQuery<E> =
        if (casing == Case.SENSITIVE) eq(fieldName, value) else where(fieldName) { (it as? String).equals(value, ignoreCase = true) }
    fun equalTo(fieldName: String, value: Int?): RealmQuery<E> = eq(fieldName, value)
    fun equalTo(fieldName: String, value: Long?): RealmQuery<E> = eq(fieldName, value)
    fun equalTo(fieldName: String, value: Float?): RealmQuery<E> = eq(fieldName, value)
    fun equalTo(fieldName: String, value: Double?): RealmQuery<E> = eq(fieldName, value)
    fun equalTo(fieldName: String, value: Boolean?): RealmQuery<E> = eq(fieldName, value)
    fun equalTo(fieldName: String, value: Date?): RealmQuery<E> = eq(fieldName, value)

    fun notEqualTo(fieldName: String, value: String?): RealmQuery<E> = where(fieldName) { !same(it, value) }
    fun notEqualTo(fieldName: String, value: Int?): RealmQuery<E> = where(fieldName) { !same(it, value) }
    fun notEqualTo(fieldName: String, value: Long?): RealmQuery<E> = where(fieldName) { !same(it, value) }
    fun notEqualTo(fieldName: String, value: Boolean?): RealmQuery<E> = where(fieldName) { !same(it, value) }

    fun `in`(fieldName: String, values: Array<out Int?>): RealmQuery<E> = where(fieldName) { v -> values.any { same(v, it) } }

    fun isNull(fieldName: String): RealmQuery<E> = where(fieldName) { it == null }
    fun isNotNull(fieldName: String): RealmQuery<E> = where(fieldName) { it != null }

    /**
     * A value whose type does not fit the field never matches here, because order gives null.
     * Realm Java instead throws IllegalArgumentException when a query's value type does not match
     * the field's type.
     */
    private fun compare(fieldName: String, value: Any, test: (Int) -> Boolean) =
        where(fieldName) { v -> order(v, value)?.let(test) ?: false }

    fun greaterThan(fieldName: String, value: Int): RealmQuery<E> = compare(fieldName, value) { it > 0 }
    fun greaterThan(fieldName: String, value: Long): RealmQuery<E> = compare(fieldName, value) { it > 0 }
    fun greaterThan(fieldName: String, value: Float): RealmQuery<E> = compare(fieldName, value) { it > 0 }
    fun greaterThan(fieldName: String, value: Double): RealmQuery<E> = compare(fieldName, value) { it > 0 }
    fun greaterThan(fieldName: String, value: Date): RealmQuery<E> = compare(fieldName, value) { it > 0 }
    fun greaterThanOrEqualTo(fieldName: String, value: Int): RealmQuery<E> = compare(fieldName, value) { it >= 0 }
    fun greaterThanOrEqualTo(fieldName: String, value: Long): RealmQuery<E> = compare(fieldName, value) { it >= 0 }
    fun greaterThanOrEqualTo(fieldName: String, value: Float): RealmQuery<E> = compare(fieldName, value) { it >= 0 }
    fun greaterThanOrEqualTo(fieldName: String, value: Double): RealmQuery<E> = compare(fieldName, value) { it >= 0 }
    fun greaterThanOrEqualTo(fieldName: String, value: Date): RealmQuery<E> = compare(fieldName, value) { it >= 0 }
    fun lessThan(fieldName: String, value: Int): RealmQuery<E> = compare(fieldName, value) { it < 0 }
    fun lessThan(fieldName: String, value: Long): RealmQuery<E> = compare(fieldName, value) { it < 0 }
    fun lessThan(fieldName: String, value: Float): RealmQuery<E> = compare(fieldName, value) { it < 0 }
    fun lessThan(fieldName: String, value: Double): RealmQuery<E> = compare(fieldName, value) { it < 0 }
    fun lessThan(fieldName: String, value: Date): RealmQuery<E> = compare(fieldName, value) { it < 0 }
    fun lessThanOrEqualTo(fieldName: String, value: Int): RealmQuery<E> = compare(fieldName, value) { it <= 0 }
    fun lessThanOrEqualTo(fieldName: String, value: Long): RealmQuery<E> = compare(fieldName, value) { it <= 0 }
    fun lessThanOrEqualTo(fieldName: String, value: Float): RealmQuery<E> = compare(fieldName, value) { it <= 0 }
    fun lessThanOrEqualTo(fieldName: String, value: Double): RealmQuery<E> = compare(fieldName, value) { it <= 0 }
    fun lessThanOrEqualTo(fieldName: String, value: Date): RealmQuery<E> = compare(fieldName, value) { it <= 0 }

    /** Inclusive at both ends. */
    fun between(fieldName: String, from: Int, to: Int): RealmQuery<E> =
        where(fieldName) { v -> (order(v, from) ?: -1) >= 0 && (order(v, to) ?: 1) <= 0 }

    fun contains(fieldName: String, value: String): RealmQuery<E> = contains(fieldName, value, Case.SENSITIVE)
    fun contains(fieldName: String, value: String, casing: Case): RealmQuery<E> =
        where(fieldName) { it is String && it.contains(value, ignoreCase = casing == Case.INSENSITIVE) }

    fun beginGroup(): RealmQuery<E> {
        val group = Group()
        groups.last().alternatives.last().add { group.test(it) }
        groups.addLast(group)
        return this
    }

    fun endGroup(): RealmQuery<E> {
        check(groups.size > 1) { "endGroup() called without a matching beginGroup()" }
        groups.removeLast()
        return this
    }

    fun or(): RealmQuery<E> {
        groups.last().alternatives.add(mutableListOf())
        return this
    }

    fun sort(fieldName: String): RealmQuery<E> = sort(fieldName, Sort.ASCENDING)
    fun sort(fieldName: String, sortOrder: Sort): RealmQuery<E> {
        sorts += store.path(info, fieldName) to sortOrder
        return this
    }
    fun sort(fieldName1: String, sortOrder1: Sort, fieldName2: String, sortOrder2: Sort): RealmQuery<E> =
        sort(fieldName1, sortOrder1).sort(fieldName2, sortOrder2)
    fun sort(fieldNames: Array<out String>, sortOrders: Array<out Sort>): RealmQuery<E> {
        require(fieldNames.size == sortOrders.size) { "Number of fields and sort orders do not match." }
        fieldNames.indices.forEach { sort(fieldNames[it], sortOrders[it]) }
        return this
    }

    fun findAll(): RealmResults<E> {
        realm?.checkOpen()
        return RealmResults<E>(store, realm, info) { evaluate() }.also { it.snapshot() }
    }

    /** Runs synchronously: the results are loaded when this returns. */
    fun findAllAsync(): RealmResults<E> = findAll()

    @Suppress("UNCHECKED_CAST")
    fun findFirst(): E? {
        realm?.checkOpen()
        return evaluate().firstOrNull() as E?
    }

    fun count(): Long {
        realm?.checkOpen()
        return evaluate().size.toLong()
    }

    private fun evaluate(): List<Any> = synchronized(store) {
        check(groups.size == 1) { "Missing endGroup()" }
        val candidates = if (hasPkValue && root.alternatives.size == 1) listOfNotNull(store.findByPk(info, pkValue)) else source()
        val hits = candidates.filter { store.isLive(it) && root.test(it) }
        if (sorts.isEmpty()) hits
        else hits.sortedWith { a, b ->
            for ((path, direction) in sorts) {
                val c = order(store.values(a, path).firstOrNull(), store.values(b, path).firstOrNull(), nullsFirst = true) ?: 0
                if (c != 0) return@sortedWith if (direction == Sort.ASCENDING) c else -c
            }
            0
        }
    }

    private companion object {
        fun same(a: Any?, b: Any?): Boolean =
            if (a == null || b == null) a == b
            else if (a is ByteArray && b is ByteArray) a.contentEquals(b)
            else order(a, b) == 0

        /** Compares like values (numbers of any type, strings, dates, booleans); null when they don't compare. */
        fun order(a: Any?, b: Any?, nullsFirst: Boolean = false): Int? = when {
            a == null || b == null -> if (nullsFirst) compareValues(a == null, b == null).unaryMinus() else null
            a is Number && b is Number ->
                if (a is Float || a is Double || b is Float || b is Double) a.toDouble().compareTo(b.toDouble())
                else a.toLong().compareTo(b.toLong())
            a is String && b is String -> a.compareTo(b)
            a is Date && b is Date -> a.compareTo(b)
            a is Boolean && b is Boolean -> a.compareTo(b)
            else -> null
        }
    }
}
