/*
 * Rx Action1 that draws each loaded stamp through a StampDrawer, using the state and image carried
 * in the LoadResult.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import rx.functions.Action1

internal class DrawLoadedStampAction(private val drawStamp: StampDrawer)
: Action1<LoadResult>
{


    override fun call(t: LoadResult)
    {
        // A result with a null image is skipped, so that stamp is left off the canvas.
        if (t.image != null)
            drawStamp(t.state, t.image)
    }


}
