/*
 * Realm migration hook whose migrate step leaves schema and data unchanged for every version.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db

import io.realm.DynamicRealm
import io.realm.RealmMigration

class DBMigration : RealmMigration {

    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
    }
}
