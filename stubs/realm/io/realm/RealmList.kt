// Stand-in for Realm Java written for this project (Realm's native engine can't load here):
// a list field of a model. Unmanaged it is a plain ArrayList; once its object is managed, adding an
// unmanaged object copies that object into the realm (as Realm does), and where()/sort() query it.
package io.realm

@Suppress("UNCHECKED_CAST")
open class RealmList<E> : ArrayList<E>() {
    @Transient
    internal var store: RealmStore? = null
        private set
    @Transient
    private var field: RealmStore.FieldInfo? = null

    internal fun attach(store: RealmStore, field: RealmStore.FieldInfo) {
        this.store = store
        this.field = field
    }

    internal fun setRaw(items: Collection<E>) {
        super.clear()
        super.addAll(items)
    }

    val isManaged: Boolean get() = store?.alive == true

    val isValid: Boolean get() = store?.alive != false

    private fun adopt(element: E): E {
        val s = store?.takeIf { it.alive } ?: return element
        s.checkWrite()
        return s.adopt(element) as E
    }

    /**
     * A managed list is iterated over the items it held when the iteration began, as a Realm instance
     * reads its own version: another thread's commit doesn't change the list under the reader.
     */
    override fun iterator(): MutableIterator<E> {
        val s = store ?: return super.iterator()
        val items = synchronized(s) { ArrayList<E>(this) }
        return object : MutableIterator<E> {
            private val it = items.iterator()
            private var last: E? = null
            override fun hasNext() = it.hasNext()
            override fun next(): E = it.next().also { last = it }
            override fun remove() { this@RealmList.remove(last as E) }
        }
    }

    override fun add(element: E): Boolean = super.add(adopt(element))
    override fun add(index: Int, element: E) = super.add(index, adopt(element))
    override fun addAll(elements: Collection<E>): Boolean = super.addAll(elements.map { adopt(it) })
    override fun addAll(index: Int, elements: Collection<E>): Boolean = super.addAll(index, elements.map { adopt(it) })
    override fun set(index: Int, element: E): E = super.set(index, adopt(element))

    private fun managed(): RealmStore = store?.takeIf { it.alive && field?.elem == RealmStore.Kind.LINK }
        ?: throw UnsupportedOperationException("This method is only available in managed mode.")

    /** A query over the objects in this list. */
    fun where(): RealmQuery<E> {
        val s = managed()
        return RealmQuery(s, null, RealmStore.ClassInfo.of(field!!.target!!), { synchronized(s) { toList() as List<Any> } }, false)
    }

    fun sort(fieldName: String): RealmResults<E> = where().sort(fieldName).findAll()
    fun sort(fieldName: String, sortOrder: Sort): RealmResults<E> = where().sort(fieldName, sortOrder).findAll()

    /** Deletes the objects in this list from the realm (which also empties the list); needs a write transaction. */
    fun deleteAllFromRealm(): Boolean {
        val s = managed()
        s.checkWrite()
        val items = toList()
        s.delete(items as List<Any>)
        super.clear()
        return items.isNotEmpty()
    }
}
