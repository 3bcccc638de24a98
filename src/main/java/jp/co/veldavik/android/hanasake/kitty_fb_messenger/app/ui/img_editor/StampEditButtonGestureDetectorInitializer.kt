/*
 * Builds the edit button's GestureDetector, which routes events to decoView's
 * OnStampEditButtonGestureListener with long-press detection turned off.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.view.GestureDetector

class StampEditButtonGestureDetectorInitializer(private val decoView: DecoView) : () -> GestureDetector {

    override fun invoke(): GestureDetector {
        return GestureDetector(decoView.context, decoView.OnStampEditButtonGestureListener()).apply {
            setIsLongpressEnabled(false)
        }
    }
}
