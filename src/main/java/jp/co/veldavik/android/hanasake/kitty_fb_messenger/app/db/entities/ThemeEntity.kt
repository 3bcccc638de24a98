/*
 * Realm-stored theme with an image path, Japanese and English names and a list of StampEntity,
 * plus an optional product ID and a purchasable flag that defaults to false.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.entities

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.util.Date
import java.util.UUID

@RealmClass
open class ThemeEntity(
        var createdAt: Date = Date(),
        var imagePath: String = "",
        var japaneseName: String = "",
        var englishName: String = "",
        var stamps: RealmList<StampEntity> = RealmList(),
        var productId: String? = null,
        var canPurchase: Boolean = false
) : RealmObject() {
    /**
     * Each new instance gets a fresh random UUID string as its key.
     */
    @PrimaryKey
    var id = UUID.randomUUID().toString()

    /**
     * Declared outside the constructor, so it starts null and changes only by assignment.
     */
    var localizedPriceString: String? = null
}
