// Stand-in for Realm Java written for this project (Realm's native engine can't load here):
// live query results. They re-run their query whenever the realm changed since they last ran;
// iterating walks the rows as they were when the iteration started.
package io.realm

import io.reactivex.Flowable

class RealmResults<E> internal constructor(
    internal val store: RealmStore,
    private val realm: Realm?,
    private val info: RealmStore.ClassInfo,
    private val evaluate: () -> List<Any>,
) : AbstractList<E>() {
    private var rows: List<Any> = emptyList()
    private var evaluatedAt = -1L

    @Suppress("UNCHECKED_CAST")
    internal fun snapshot(): List<E> = synchronized(store) {
        if (evaluatedAt != store.version) {
            val version = store.version
            rows = evaluate()
            evaluatedAt = version
        }
        rows as List<E>
    }

    override val size: Int get() = snapshot().size
    override fun get(index: Int): E = snapshot()[index]
    override fun iterator(): Iterator<E> = snapshot().iterator()

    /** Queries run synchronously, so results are always loaded. */
    val isLoaded: Boolean get() = true

    /** False once the realm they came from is closed. */
    val isValid: Boolean get() = store.alive && realm?.isClosed != true

    /** A query over these results. */
    @Suppress("UNCHECKED_CAST")
    fun where(): RealmQuery<E> = RealmQuery(store, realm, info, { snapshot() as List<Any> }, false)

    fun sort(fieldName: String): RealmResults<E> = where().sort(fieldName).findAll()
    fun sort(fieldName: String, sortOrder: Sort): RealmResults<E> = where().sort(fieldName, sortOrder).findAll()
    fun sort(fieldName1: String, sortOrder1: Sort, fieldName2: String, sortOrder2: Sort): RealmResults<E> =
        where().sort(fieldName1, sortOrder1, fieldName2, sortOrder2).findAll()
    fun sort(fieldNames: Array<out String>, sortOrders: Array<out Sort>): RealmResults<E> =
        where().sort(fieldNames, sortOrders).findAll()

    /** Deletes every object in the results; needs a write transaction. */
    fun deleteAllFromRealm(): Boolean {
        store.checkWrite()
        val items = snapshot()
        store.delete(items.filterNotNull())
        return items.isNotEmpty()
    }

    /** Emits these (live) results now and again after each commit to the realm file. */
    fun asFlowable(): Flowable<RealmResults<E>> = store.flowable { this }
}
