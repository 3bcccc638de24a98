/*
 * Runnable that detaches a stamp view from the DecoView's container and then passes the stamp's
 * state to the delete handler, if one is set.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.view.View

internal class StampDeleteRunnable(private val stamp: DecoView.StampView,
                                  private val decoView: DecoView)
: Runnable
{


    override fun run()
    {
        // The stamp's layer type is cleared before the view is removed.
        stamp.setLayerType(View.LAYER_TYPE_NONE, null)
        decoView.stampContainerView.removeView(stamp)
        decoView.stampDeleteHandler?.invoke(stamp.state)
    }


}
