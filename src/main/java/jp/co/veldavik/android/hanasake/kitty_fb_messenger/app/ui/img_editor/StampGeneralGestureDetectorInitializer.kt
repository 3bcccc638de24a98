/*
 * Builds the general stamp GestureDetector, which sends events to decoView's
 * OnGeneralGestureListener with long-press detection turned off.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.view.GestureDetector

class StampGeneralGestureDetectorInitializer(private val decoView: DecoView) : () -> GestureDetector {

    override fun invoke(): GestureDetector {
        return GestureDetector(decoView.context, decoView.OnGeneralGestureListener()).apply {
            setIsLongpressEnabled(false)
        }
    }
}
