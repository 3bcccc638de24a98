/*
 * Pairs a stamp's state with its loaded bitmap, which may be null.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.graphics.Bitmap

class LoadResult(
        val state: DecoView.StampState,
        val image: Bitmap?)
