/*
 * Runnable that switches a stamp view back to no offscreen layer when run.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.view.View

internal class ResetLayerTypeRunnable(private val view: DecoView.StampView) : Runnable
{
    override fun run()
    {
        view.setLayerType(View.LAYER_TYPE_NONE, null)
    }
}
