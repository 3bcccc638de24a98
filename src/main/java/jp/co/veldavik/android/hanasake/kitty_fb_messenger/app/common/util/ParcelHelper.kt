/*
 * Stores Booleans in a Parcel as Int 1 or 0; reading treats any nonzero Int as true.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util

import android.os.Parcel

private val FALSE = 0
private val TRUE  = 1

fun Parcel.readBoolean() = (readInt() != FALSE)
fun Parcel.writeBoolean(value: Boolean) {
    writeInt(if (value) TRUE else FALSE)
}
