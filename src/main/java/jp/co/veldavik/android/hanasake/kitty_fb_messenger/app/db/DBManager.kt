/*
 * Keeps the local Realm store of sticker themes in step with the bundled master_data_version
 * resource. updateMasterDataIfNeeded compares that resource with a version saved in private
 * SharedPreferences. When the saved version is lower, it wipes themes, stamps and ownership
 * records, re-seeds four themes through addTheme, and only then saves the new version. hasTheme
 * treats a theme as owned when an OwnThemeEntity links to it.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db

import android.content.Context
import android.content.SharedPreferences

import io.realm.Realm
import io.realm.RealmList

import java.util.Date

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.LocalizedString
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.format
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.vendors.put
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.entities.OwnThemeEntity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.entities.StampEntity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.entities.ThemeEntity

class DBManager(val ctx: Context) {

    companion object {
        private val PREF_KEY_MASTER_DATA_VERSION = "MasterDataVersion"

        /**
         * Opens and closes its own Realm, and returns true when at least one OwnThemeEntity links
         * to a theme with this id.
         */
        fun hasTheme(themeId: String): Boolean =
                Realm.getDefaultInstance().use { it.where(OwnThemeEntity::class.java).
                        equalTo("theme.id", themeId).count() > 0 }
    }


    /**
     * Reads 0 when nothing has been stored yet, so any positive bundled version triggers a first
     * load.
     */
    private var masterDataVersion: Int
        get() = pref.getInt(PREF_KEY_MASTER_DATA_VERSION, 0)
        set(value) {
            // commit writes synchronously, so the version is persisted before the setter returns.
            pref.edit().putInt(PREF_KEY_MASTER_DATA_VERSION, value).commit()
        }

    private val pref: SharedPreferences
        get() = ctx.getSharedPreferences(javaClass.name, Context.MODE_PRIVATE)

    fun updateMasterDataIfNeeded() {
        val latestDataVersion = ctx.resources.getInteger(R.integer.master_data_version)
        if (masterDataVersion < latestDataVersion) {

            // Clearing first keeps the seed data below from mixing with older records.
            deleteAllData()

            run {
                val baseDirName = "70s"
                val name = LocalizedString("ハローキティ70’s", "Hello Kitty 70’s")
                val imageName = "001.png"
                // Builds one name for each number from 1 to 5, formatted with the %03d pattern and
                // followed by .png.
                val stampNames = (1..5).map { it.format("%03d") + ".png" }

                // This is the only theme owned from the start and the only one seeded without a
                // product id.
                addTheme(baseDirName, name, imageName, stampNames, isGivenOwnership = true)
            }

            run {
                val baseDirName = "everyday"
                val name = LocalizedString("ハローキティ エブリディ", "Hello Kitty Everyday")
                val imageName = "001.png"
                val stampNames = (1..25).map { it.format("%03d") + ".png" }

                addTheme(baseDirName, name, imageName, stampNames, isGivenOwnership = false,
                        productId = "stickers.everyday")
            }

            run {
                val baseDirName = "birthday"
                val name = LocalizedString("ハローキティ バースディ", "Hello Kitty Birthday")
                val imageName = "001.png"
                val stampNames = (1..25).map { it.format("%03d") + ".png" }

                addTheme(baseDirName, name, imageName, stampNames, isGivenOwnership = false,
                        productId = "stickers.birthday")
            }

            run {
                val baseDirName = "lunch"
                val name = LocalizedString("ハローキティ ランチ", "Hello Kitty Lunch")
                val imageName = "001.png"
                val stampNames = (1..25).map { it.format("%03d") + ".png" }

                addTheme(baseDirName, name, imageName, stampNames, isGivenOwnership = false,
                        productId = "stickers.lunch")
            }

            // The version is stored last, so if any step above throws it stays old and the whole
            // wipe-and-seed runs again on the next call.
            masterDataVersion = latestDataVersion
        }
    }

    private fun addTheme(baseDirName: String,
                         name: LocalizedString,
                         imageName: String,
                         stampImageNames: List<String>,
                         isGivenOwnership: Boolean,
                         productId: String? = null) {
        // Prefixes the theme folder; for example, baseDirName 70s with 001.png gives 70s/001.png.
        fun path(fileName: String): String = baseDirName + "/" + fileName

        // One timestamp is shared by the theme, its stamps and any ownership record.
        val now = Date()
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // add theme
                val theme = ThemeEntity(now,
                        path(imageName),
                        name.japanese,
                        name.english,
                        RealmList<StampEntity>().put(
                                stampImageNames.map { s ->
                                    val imgPath = path(s)
                                    // Each stamp receives the same path for both of its string
                                    // arguments.
                                    StampEntity(now, imgPath, imgPath)
                                }
                        ),
                        productId,
                        productId == null)
                realm.copyToRealmOrUpdate(theme)

                // give ownership
                if (isGivenOwnership) {
                    // This is written in the same transaction as the theme, so both commit
                    // together or neither does.
                    realm.copyToRealmOrUpdate(OwnThemeEntity(now, theme))
                }
            }
        }
    }


    private fun deleteAllData() {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // All three clears share one transaction, so a failure leaves the previous data
                // intact.
                realm.where(OwnThemeEntity::class.java).findAll().clear()
                realm.where(StampEntity::class.java).findAll().clear()
                realm.where(ThemeEntity::class.java).findAll().clear()
            }
        }
    }
}
