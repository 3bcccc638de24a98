/*
 * Builds the stamp ScaleGestureDetector with decoView's OnScaleStampListener. Quick scale
 * (double-tap then drag) is turned off through the compat helper.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.support.v4.view.ScaleGestureDetectorCompat
import android.view.ScaleGestureDetector

class StampScaleGestureDetectorInitializer(private val decoView: DecoView) : () -> ScaleGestureDetector {

    override fun invoke(): ScaleGestureDetector {
        return ScaleGestureDetector(decoView.context, decoView.OnScaleStampListener()).apply {
            ScaleGestureDetectorCompat.setQuickScaleEnabled(this, false)
        }
    }
}
