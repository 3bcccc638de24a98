/*
 * Rx error action that discards every Throwable, so a failing stream ends silently.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import rx.functions.Action1

internal object IgnoreErrorAction
: Action1<Throwable>
{


    override fun call(t: Throwable?)
    {
        // Do nothing
    }


}
