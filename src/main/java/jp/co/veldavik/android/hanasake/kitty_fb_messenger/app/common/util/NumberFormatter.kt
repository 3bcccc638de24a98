/*
 * Formats any number with a String.format pattern, e.g. 3.14159 with "%.2f" gives "3.14".
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util

fun <T: Number> T.format(pattern: String) = String.format(pattern, this)
