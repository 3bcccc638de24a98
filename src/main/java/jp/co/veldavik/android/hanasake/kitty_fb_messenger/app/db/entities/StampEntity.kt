/*
 * Realm-stored stamp holding thumbnail and full image paths, a creation time and a scale that
 * defaults to 1.0; it declares no primary key.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.entities

import io.realm.RealmObject
import io.realm.annotations.RealmClass
import java.util.Date

@RealmClass
open class StampEntity(
        var createdAt: Date = Date(),
        var thumbnailImagePath: String = "",
        var stampImagePath: String = "",
        var scale: Float = 1.0f
) : RealmObject()
