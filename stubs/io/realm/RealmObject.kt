// Stand-in for the Realm database library (the old Realm API is not served, and newer Realm
// needs Android native libraries). Written for this project: plain objects, no proxies.
package io.realm

/** Base class of stored objects. Subclasses need a no-argument constructor (Kotlin: defaults for every parameter). */
abstract class RealmObject {
    /** The store this object is kept in, or null when it is not (yet, or any more) stored. */
    @Transient internal var realmStore: RealmStore? = null

    /** Deletes this object from its realm; links to it from other stored objects are cleared. */
    fun removeFromRealm() {
        checkNotNull(realmStore) { "${javaClass.name} is not stored in a realm" }.remove(this)
    }
}

/** A list field of stored objects; copyToRealmOrUpdate stores its elements along with the owner. */
open class RealmList<T : RealmObject> : ArrayList<T>()
