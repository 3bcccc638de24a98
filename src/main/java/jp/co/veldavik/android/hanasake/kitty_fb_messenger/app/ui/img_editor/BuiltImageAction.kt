/*
 * Rx Action0 that, when called, passes the bitmap captured at construction to the onBuilt
 * callback.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.graphics.Bitmap

import rx.functions.Action0

internal class BuiltImageAction(
        private val onBuilt: (Bitmap)->Unit,
        private val resultImg: Bitmap)
: Action0
{


    override fun call()
    {
        onBuilt(resultImg)
    }


}
