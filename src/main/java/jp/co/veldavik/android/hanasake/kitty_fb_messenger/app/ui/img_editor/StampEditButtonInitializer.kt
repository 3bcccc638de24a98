/*
 * Creates the stamp edit button in decoView's context, using the btn_expansion drawable and
 * PointF(0f, 1f). Every touch on it is forwarded to decoView.stampEditButtonGestureDetector.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R

internal class StampEditButtonInitializer(private val decoView: DecoView) : () -> DecoView.StampControlButton {

    override fun invoke(): DecoView.StampControlButton {
        return DecoView.StampControlButton(decoView.context, R.drawable.btn_expansion, PointF(0f, 1f)).apply {
            setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    decoView.stampEditButtonGestureDetector.onTouchEvent(event)
                    // Returning true consumes each event, so the detector keeps receiving the rest
                    // of the gesture after the down event.
                    return true
                }

            })
        }
    }
}
