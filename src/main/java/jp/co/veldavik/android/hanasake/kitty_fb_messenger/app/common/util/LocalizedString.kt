/*
 * Holds a Japanese and an English text, chooses one by the device default locale, and can be
 * passed in a Parcel. The Parcel constructor reads japanese then english, the same order
 * writeToParcel writes them, so the two must stay in step.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util

import android.os.Parcel
import android.os.Parcelable
import java.util.Locale

// Parcelable
class LocalizedString(japanese: String, english: String) : Parcelable{
    constructor(): this("", "")

    var japanese = japanese
        private set

    var english = english
        private set

    /**
     * @return 端末標準のロケールにおける文字列を返す
     */
    val defaultLocaleString : String
        get() = when (Locale.getDefault()) {
            // Only an exact match with Locale.JAPAN (ja_JP) selects Japanese, so a plain "ja"
            // locale falls back to English.
            Locale.JAPAN -> this.japanese
            else -> this.english
        }

    constructor(src: Parcel) : this() {
        this.japanese = src.readString()
        this.english = src.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            this.writeString(japanese)
            this.writeString(english)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocalizedString> = object : Parcelable.Creator<LocalizedString> {
            override fun createFromParcel(source: Parcel): LocalizedString {
                return LocalizedString(source)
            }

            override fun newArray(size: Int): Array<LocalizedString?> {
                // Fills the slots with empty instances rather than nulls.
                return Array<LocalizedString?>(size) { LocalizedString() }
            }
        }
    }
}
