package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF

/**
 * Setting x or y moves the rectangle and keeps its size.
 */
var RectF.x: Float
    get() = left
    set(value) { offsetTo(value, top) }

var RectF.y: Float
    get() = top
    set(value) { offsetTo(left, value) }

/**
 * Setting the size keeps the top-left corner.
 */
var RectF.size: Size<Float>
    get() = Size(width(), height())
    set(value) { set(left, top, left + value.width, top + value.height) }

val Bitmap.size: Size<Int> get() = Size(width, height)

@JvmName("toIntBounds")
fun Size<Int>.toBounds(): Rect = Rect(0, 0, width, height)

fun Size<Float>.toBounds(): RectF = RectF(0f, 0f, width, height)
