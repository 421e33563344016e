// Stand-in for Realm Java written for this project (Realm's native engine can't load here):
// a Realm instance. As in Realm, getInstance on one thread for one file hands back the same
// instance with a reference count; close() gives one reference back. Writes happen inside a
// transaction, one writer per file at a time; commit saves the file and notifies listeners.
package io.realm

import android.content.Context
import java.io.Closeable
import java.io.File

class Realm private constructor(
    internal val store: RealmStore,
    private val key: Pair<String, Thread>,
) : Closeable {
    private var references = 1
    private var closed = false

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    val isClosed: Boolean get() = closed

    val isInTransaction: Boolean get() = store.writer === this

    internal fun checkOpen() =
        check(!closed) { "This Realm instance has already been closed, making it unusable." }

    private fun checkInTransaction() =
        check(isInTransaction) { "Changing Realm data can only be done from inside a transaction." }

    fun <E : RealmModel> where(clazz: Class<E>): RealmQuery<E> {
        checkOpen()
        val info = store.info(clazz)
        return RealmQuery(store, this, info, { store.objects(info) }, true)
    }

    fun beginTransaction() {
        checkOpen()
        check(!isInTransaction) { "The Realm is already in a write transaction in ${store.file.path}" }
        store.writeLock.acquire()
        store.writer = this
    }

    fun commitTransaction() {
        checkInTransaction()
        try {
            store.commit()
        } catch (e: Throwable) {
            store.rollback()
            throw e
        } finally {
            endTransaction()
        }
        store.notifyListeners()
    }

    /** Throws away the changes made since beginTransaction(). */
    fun cancelTransaction() {
        checkInTransaction()
        try {
            store.rollback()
        } finally {
            endTransaction()
        }
    }

    private fun endTransaction() {
        store.writer = null
        store.writeLock.release()
    }

    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
        } catch (e: Throwable) {
            if (isInTransaction) cancelTransaction()
            throw e
        }
        if (isInTransaction) commitTransaction()
    }

    /** Copies an unmanaged object (and what it links to) into the realm and returns the managed copy. */
    @Suppress("UNCHECKED_CAST")
    fun <E : RealmModel> copyToRealm(obj: E): E {
        checkInTransaction()
        return store.copyIn(obj, false) as E
    }

    /** Like copyToRealm, but objects whose primary key is already stored are updated in place. */
    @Suppress("UNCHECKED_CAST")
    fun <E : RealmModel> copyToRealmOrUpdate(obj: E): E {
        checkInTransaction()
        require(store.info(obj.javaClass).pk != null) {
            "A RealmObject with no @PrimaryKey cannot be updated: ${obj.javaClass.simpleName}"
        }
        return store.copyIn(obj, true) as E
    }

    /** An unmanaged copy of a managed object and of what it links to, which outlives this instance. */
    @Suppress("UNCHECKED_CAST")
    fun <E : RealmModel> copyFromRealm(obj: E): E {
        checkOpen()
        return store.copyOut(obj) as E
    }

    fun insert(obj: RealmModel) {
        checkInTransaction()
        store.copyIn(obj, false)
    }

    fun insert(objects: Collection<RealmModel>) = objects.forEach { insert(it) }

    /** Inserts, updating objects whose primary key is already stored (classes without one are just inserted). */
    fun insertOrUpdate(obj: RealmModel) {
        checkInTransaction()
        store.copyIn(obj, true)
    }

    fun insertOrUpdate(objects: Collection<RealmModel>) = objects.forEach { insertOrUpdate(it) }

    fun deleteAll() {
        checkInTransaction()
        store.deleteAll()
    }

    /** Gives back one reference; the last one cancels an open transaction and closes the instance. */
    override fun close() {
        synchronized(instances) {
            if (closed || --references > 0) return
            if (isInTransaction) cancelTransaction()
            closed = true
            instances.remove(key)
            RealmStore.release(store)
        }
    }

    companion object {
        @Volatile
        private var context: Context? = null
        private val instances = HashMap<Pair<String, Thread>, Realm>()

        @JvmStatic
        fun init(context: Context) {
            this.context = runCatching { context.applicationContext }.getOrNull() ?: context
        }

        internal fun filesDir(): File = context?.filesDir
            ?: throw IllegalStateException("Call `Realm.init(Context)` before calling this method.")

        @JvmStatic
        fun getInstance(configuration: RealmConfiguration): Realm {
            synchronized(instances) {
                val key = configuration.path to Thread.currentThread()
                instances[key]?.let { it.references++; return it }
                return Realm(RealmStore.open(configuration), key).also { instances[key] = it }
            }
        }

        /** The open references to the file of [configuration], over all threads. */
        @JvmStatic
        fun getGlobalInstanceCount(configuration: RealmConfiguration): Int = synchronized(instances) {
            instances.filterKeys { it.first == configuration.path }.values.sumOf { it.references }
        }

        /** The stand-in's file holds no free space to compact; always succeeds. */
        @JvmStatic
        fun compactRealm(configuration: RealmConfiguration): Boolean = true
    }
}
