/*
 * Presents a Realm query result as an indexed list of Theme models, converting each row to a
 * ThemeEntity through the supplied mapping before wrapping it with a Context. Each companion
 * property builds a fresh repository on every access: one runs over all stored themes, the other
 * over owned-theme records that each point to their theme.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.repositories

import android.content.Context

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.entities.OwnThemeEntity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.entities.ThemeEntity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.models.Theme

// themeGenerator maps each stored object to the ThemeEntity it represents
class ThemeRepository<T: RealmObject>(private val realmResults: RealmResults<T>, private val themeGenerator: (T) -> ThemeEntity) {

    val count: Int
        get() = realmResults.count()

    fun themeAt(ctx: Context, idx: Int): Theme {
        return Theme(ctx, themeGenerator(realmResults[idx]))
    }

    companion object {
        val allThemeRepository: ThemeRepository<ThemeEntity>
            get() {
                val realmResults = Realm.getDefaultInstance().where(ThemeEntity::class.java).findAll()
                return ThemeRepository(realmResults, {themeEntity: ThemeEntity -> themeEntity})
            }

        val ownThemeRepository: ThemeRepository<OwnThemeEntity>
            get() {
                val realmResults = Realm.getDefaultInstance().where(OwnThemeEntity::class.java).findAll()
                // Each owned record yields its linked theme, so indexes follow the owned records'
                // order rather than that of all themes.
                return ThemeRepository(realmResults, {ownThemeEntity: OwnThemeEntity -> ownThemeEntity.theme})
            }
    }
}
