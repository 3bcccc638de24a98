/*
 * Theme is a parcelable model that holds one theme's display and purchase data, copied field by
 * field from a Realm ThemeEntity. The entity constructor and update map the same seven fields, so
 * a new entity field must be added to both, to writeToParcel and to the Parcel constructor. update
 * re-reads the entity by id from the default Realm and overwrites the fields in place. Equality
 * and hashing rest on id alone, so two instances with the same id match in sets and maps even when
 * their other fields differ.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.models

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import io.realm.Realm

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.LocalizedString
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.readBoolean
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.writeBoolean
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.UriBuilder
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.DBManager
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.entities.ThemeEntity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.repositories.StampRepository

class Theme : Parcelable {
    //*****************************************************************************
    // Constructor
    //*****************************************************************************
    constructor(ctx: Context, entity: ThemeEntity) {
        id = entity.id
        name = LocalizedString(entity.japaneseName, entity.englishName)
        imageUri = UriBuilder.parseStampPath(ctx, entity.imagePath)
        stampRepository = StampRepository(entity)
        productId = entity.productId
        canPurchase = entity.canPurchase
        localizedPriceString = entity.localizedPriceString
    }

    //*****************************************************************************
    // Variables
    //*****************************************************************************
    constructor() {}

    var id: String = ""
        private set

    var name: LocalizedString = LocalizedString()
        private set

    var imageUri: Uri? = null
        private set

    var stampRepository: StampRepository? = null
        private set

    var productId: String? = null
        private set

    var canPurchase: Boolean = false
        private set

    var localizedPriceString: String? = null
        private set

    // region Public methods
    fun getPrice(): Price? {
        // A missing or empty productId marks a free theme and yields Price.zero. A productId with
        // no localizedPriceString yields null. Otherwise the result is a Price built from the
        // string, so callers must handle all three outcomes.
        if (productId?.isNotEmpty() == true) {
            localizedPriceString?.let {
                return Price(it)
            } ?: kotlin.run {
                return null
            }
        } else {
            return Price.zero
        }
    }

    fun isHaving(): Boolean {
        return DBManager.hasTheme(this.id)
    }

    /**
     * If no entity has this id, every field keeps its current value.
     */
    fun update(ctx: Context) {
        // 対象Entityを取得する
        val entity = Realm.getDefaultInstance().where(ThemeEntity::class.java).equalTo("id", id).findFirst()

        // 存在していれば、このモデルのプロパティを更新する
        entity?.let {
            id = it.id
            name = LocalizedString(it.japaneseName, it.englishName)
            imageUri = UriBuilder.parseStampPath(ctx, it.imagePath)
            stampRepository = StampRepository(it)
            productId = it.productId
            canPurchase = it.canPurchase
            localizedPriceString = it.localizedPriceString
        }
    }
    // endregion

    // region Overrid methods
    override fun equals(other: Any?): Boolean {
        // A null or non-Theme other casts to null, and because id is a non-null String the
        // comparison is then false.
        return id == (other as? Theme)?.id
    }

    // endregion

    //*****************************************************************************
    // Parcelable
    //*****************************************************************************

    constructor(src: Parcel) : this() {
        // Fields must be read in exactly the order writeToParcel writes them, since any mismatch
        // shifts every later value.
        id = src.readString()
        name = src.readParcelable(LocalizedString::class.java.classLoader)
        imageUri = src.readParcelable(Uri::class.java.classLoader)
        stampRepository = src.readParcelable(StampRepository::class.java.classLoader)
        productId = src.readString()
        // readBoolean and writeBoolean are the util extension functions imported above, so both
        // sides must keep using the same pair.
        canPurchase = src.readBoolean()
        localizedPriceString = src.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeParcelable(name, flags)
        dest.writeParcelable(imageUri, flags)
        dest.writeParcelable(stampRepository, flags)
        dest.writeString(productId)
        dest.writeBoolean(canPurchase)
        dest.writeString(localizedPriceString)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This stays consistent with equals, which also compares only id.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Theme> = object : Parcelable.Creator<Theme> {
            override fun createFromParcel(source: Parcel): Theme {
                return Theme(source)
            }

            override fun newArray(size: Int): Array<Theme> {
                // The array is filled with empty Theme instances whose id is "" rather than with
                // nulls, and all of these compare equal to one another through equals.
                return Array(size) { Theme() }
            }
        }
    }
}
