/*
 * Realm-stored record pairing a ThemeEntity with its creation time and an optional order ID.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.entities

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.util.Date
import java.util.UUID

@RealmClass
open class OwnThemeEntity(
        var createdAt: Date = Date(),
        var theme: ThemeEntity = ThemeEntity(),
        var orderId: String? = null
) : RealmObject() {
    /**
     * Each new instance gets a fresh random UUID string as its key.
     */
    @PrimaryKey
    var id = UUID.randomUUID().toString()
}
