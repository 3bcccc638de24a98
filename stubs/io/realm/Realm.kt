// Stand-in for the Realm database library (the old Realm API is not served, and newer Realm
// needs Android native libraries). Written for this project: synchronous, on the calling thread.
package io.realm

import java.io.Closeable

/** A handle on the store of one realm file; every instance for the same file shares that store. */
class Realm private constructor(private val store: RealmStore) : Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    fun <T : RealmObject> where(clazz: Class<T>): RealmQuery<T> = RealmQuery(store, clazz)

    /** Runs [transaction], then writes the whole store to the file. On an exception nothing is
     *  written and the set of stored objects is put back (field edits on objects are not undone). */
    fun executeTransaction(transaction: Transaction) = store.transaction { transaction.execute(this) }

    /** Stores [obj] and, recursively, the objects it links to; returns [obj] itself. */
    fun <T : RealmObject> copyToRealmOrUpdate(obj: T): T = obj.also { store.put(it) }

    /** Nothing to release: results and objects stay usable after close. */
    override fun close() {}

    companion object {
        private var defaultConfiguration: RealmConfiguration? = null

        @JvmStatic fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic fun getDefaultInstance(): Realm =
            Realm(RealmStore.open(checkNotNull(defaultConfiguration) { "Call Realm.setDefaultConfiguration first" }))
    }
}

class RealmQuery<T : RealmObject> internal constructor(private val store: RealmStore, private val clazz: Class<T>) {
    private val conditions = ArrayList<Pair<String, String?>>()

    /** [fieldPath] may follow links ("theme.id"); an object with a null link on the way doesn't match. */
    fun equalTo(fieldPath: String, value: String?): RealmQuery<T> = apply { conditions += fieldPath to value }

    fun count(): Long = store.find(clazz, conditions).size.toLong()
    fun findAll(): RealmResults<T> = RealmResults(store, clazz, conditions.toList())
    fun findFirst(): T? = store.find(clazz, conditions).firstOrNull()
}

/** Live results: every read runs the query again on the current store; iteration goes over a snapshot. */
class RealmResults<T : RealmObject> internal constructor(
    private val store: RealmStore,
    private val clazz: Class<T>,
    private val conditions: List<Pair<String, String?>>
) : java.util.AbstractList<T>() {
    private fun current(): List<T> = store.find(clazz, conditions)

    override val size: Int get() = current().size
    override fun get(index: Int): T = current()[index]
    override fun iterator(): MutableIterator<T> = object : MutableIterator<T> {
        private val snapshot = current().iterator()
        override fun hasNext() = snapshot.hasNext()
        override fun next() = snapshot.next()
        override fun remove() = throw UnsupportedOperationException("RealmResults iterator is read-only")
    }

    /** Deletes the objects currently matching from the realm. */
    override fun clear() = current().forEach { store.remove(it) }
}
