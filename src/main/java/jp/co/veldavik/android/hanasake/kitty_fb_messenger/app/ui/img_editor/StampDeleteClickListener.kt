/*
 * Deletes the stamp tied to decoView's delete button. It fades the stamp out over 150 ms, hands
 * removal to StampDeleteRunnable when the fade ends, and clears the active stamp at once.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.view.View

internal class StampDeleteClickListener(private val decoView: DecoView) : View.OnClickListener {

    override fun onClick(v: View) {
        decoView.stampDeleteButton.stampView?.also { deleteStamp ->
            deleteStamp.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            deleteStamp
                .animate()
                .setDuration(150)
                .alpha(0f)
                .withEndAction(StampDeleteRunnable(deleteStamp, decoView))
                .start()

            decoView.setActiveStampView(null)
        }
    }
}
