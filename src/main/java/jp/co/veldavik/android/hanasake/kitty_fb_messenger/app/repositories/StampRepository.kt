/*
 * Gives indexed access to the stamps of one theme, wrapping each stored stamp in a Stamp model
 * built with a Context. Only the theme's id crosses a Parcel, and the receiving side looks the
 * theme up again in the default Realm.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.repositories

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import io.realm.Realm

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.entities.ThemeEntity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.models.Stamp

class StampRepository(): Parcelable {

    constructor(theme_: ThemeEntity) : this() {
        theme = theme_
    }

    /**
     * Stays null after the no-argument constructor, so count is then 0 and stampAt throws; this
     * initializer runs inside the primary constructor, before any secondary constructor body
     * assigns the field.
     */
    private var theme: ThemeEntity? = null

    // Restores the theme from the id written by writeToParcel
    constructor(src: Parcel): this() {
        val id = src.readString()
        val r = Realm.getDefaultInstance()
        theme = r.where(ThemeEntity::class.java).equalTo("id", id).findFirst()
    }

    val count: Int
        get() = theme?.stamps?.count() ?: 0

    fun stampAt(ctx: Context, idx: Int): Stamp {
        // Throws when there is no theme, no stamp list or a null entry at idx, which is what lets
        // the !! on the next line hold.
        if (theme?.stamps?.get(idx) == null) { throw ArrayIndexOutOfBoundsException() }
        val entity = theme?.stamps?.get(idx)!!
        return Stamp(ctx, entity)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(theme?.id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @Suppress("unused")
        @JvmField val CREATOR: Parcelable.Creator<StampRepository> = object : Parcelable.Creator<StampRepository> {
            override fun createFromParcel(source: Parcel): StampRepository? = StampRepository(source)
            override fun newArray(size: Int): Array<StampRepository>? {
                return Array(size, { StampRepository() })
            }
        }
    }
}
