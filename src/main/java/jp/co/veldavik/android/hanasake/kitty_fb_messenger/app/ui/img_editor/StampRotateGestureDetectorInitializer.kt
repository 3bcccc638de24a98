/*
 * Creates a RotateGestureDetector whose handler is decoView.onRotateStamp, so rotation callbacks
 * reach whatever decoView stores there.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.RotateGestureDetector

class StampRotateGestureDetectorInitializer(private val decoView: DecoView) : () -> RotateGestureDetector {

    override fun invoke(): RotateGestureDetector {
        return RotateGestureDetector().apply {
            rotateGestureHandler = decoView.onRotateStamp
        }
    }
}
