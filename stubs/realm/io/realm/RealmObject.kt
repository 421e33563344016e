// Stand-in for Realm Java written for this project (Realm's native engine can't load here):
// model base types. A managed object is the very instance the store keeps, so its fields are the data.
package io.realm

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

/** Marker for model classes that do not extend RealmObject. */
interface RealmModel

abstract class RealmObject : RealmModel {
    /** The store row of a managed object; null while unmanaged. */
    @Transient
    internal var realmRow: RealmStore.Row? = null

    /** True once the object is kept by a realm (even after it was deleted there). */
    val isManaged: Boolean get() = realmRow?.store?.alive == true

    /** False after the object was deleted (or its realm file was reloaded); unmanaged objects are valid. */
    val isValid: Boolean get() = realmRow.let { it == null || it.store.alive && !it.deleted }

    /** Data is always loaded synchronously. */
    val isLoaded: Boolean get() = true

    /** Deletes this managed object; needs an open write transaction on its realm. */
    fun deleteFromRealm() {
        val row = RealmStore.rowOf(this)
            ?: throw IllegalStateException("Object malformed: missing object in Realm. Only managed objects can be deleted.")
        row.store.checkWrite()
        row.store.delete(listOf(this))
    }

    /** Emits this object now and again after each commit to its realm file. */
    @Suppress("UNCHECKED_CAST")
    fun <E : RealmObject> asFlowable(): Flowable<E> {
        val store = RealmStore.rowOf(this)?.store
            ?: throw IllegalStateException("Only managed objects can be observed.")
        return store.flowable { this as E }
    }
}

internal fun <T : Any> RealmStore.flowable(value: () -> T): Flowable<T> = Flowable.create({ emitter ->
    val listener = addListener { if (!emitter.isCancelled) emitter.onNext(value()) }
    emitter.setCancellable { removeListener(listener) }
    emitter.onNext(value())
}, BackpressureStrategy.LATEST)
