// Stand-in for the Realm database library's annotations (the old Realm API is not served, and
// newer Realm needs Android native libraries). Written for this project.
package io.realm.annotations

/** Marks the field whose value identifies an object: copyToRealmOrUpdate replaces the stored object with the same value. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey

/** Marks a stored class. Only informative here: every RealmObject subclass can be stored. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RealmClass
