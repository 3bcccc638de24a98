/*
 * Handles rotate-gesture callbacks for a stamp in decoView. Only CHANGED does anything: it sets
 * the target's angle to the angle saved when the gesture began, plus the gesture's rotation
 * converted by MathEx.toRadiansF.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.view.MotionEvent
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.MathEx
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.RotateGestureDetector

class RotateStampListener(private val decoView: DecoView): (MotionEvent, RotateGestureDetector.GestureAction, RotateGestureDetector.GestureState?) -> Boolean {

    override fun invoke(event: MotionEvent, action: RotateGestureDetector.GestureAction, rotateState: RotateGestureDetector.GestureState?): Boolean {
        when (action) {
            RotateGestureDetector.GestureAction.CHANGED -> {
                decoView.commonStampGestureBeganState?.let { state ->
                    rotateState?.let { rs ->
                        state.target.state.apply {
                            // The angle is rebuilt from the began angle on each event instead of
                            // being added to, so repeated CHANGED events do not compound. Nothing
                            // changes when either the began state or rotateState is null.
                            angle = state.beganAngle + MathEx.toRadiansF(rs.degrees)
                        }
                    }
                }
            }
            else -> {}
        }

        // Returns true for every action, including the ones it ignores.
        return true
    }
}
