// Stand-in for the Realm database library (the old Realm API is not served, and newer Realm
// needs Android native libraries). Written for this project.
package io.realm

import android.content.Context
import java.io.File

class RealmConfiguration private constructor(
    internal val file: File,
    internal val schemaVersion: Long,
    internal val migration: RealmMigration?,
    /** Kept only: the stand-in does not encrypt the file. */
    internal val encryptionKey: ByteArray?
) {
    /** The realm file is "default.realm" in the context's files directory. */
    class Builder(context: Context) {
        private val dir: File = context.filesDir
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null
        private var encryptionKey: ByteArray? = null

        fun schemaVersion(schemaVersion: Long): Builder = apply { this.schemaVersion = schemaVersion }
        fun migration(migration: RealmMigration): Builder = apply { this.migration = migration }
        fun encryptionKey(key: ByteArray): Builder = apply { encryptionKey = key.copyOf() }
        fun build(): RealmConfiguration =
            RealmConfiguration(File(dir, "default.realm"), schemaVersion, migration, encryptionKey)
    }
}

/** Called when a realm file stored with a lower schema version is opened. */
interface RealmMigration {
    fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long)
}

/** Handed to RealmMigration.migrate; has no members in this stand-in. */
class DynamicRealm
