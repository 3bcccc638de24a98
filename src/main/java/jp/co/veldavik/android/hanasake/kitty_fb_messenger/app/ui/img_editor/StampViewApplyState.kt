/*
 * Puts a stamp view onto the position, scale and rotation stored in a StampState in one step, then
 * notifies the view's state-applied observers. The state's angle goes through MathEx.toDegreesF
 * before it is used as the rotation.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.view.View
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.MathEx
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.x
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.y
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor.DecoView.StampState
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor.DecoView.StampView

internal class StampViewApplyState(
    private val view: StampView,
    private val state: StampState
) : () -> Unit {
    override fun invoke() {
        // The hardware layer is kept only while the animation runs, and the end action sets it
        // back to none.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // A zero duration sets the values at once, but going through animate() still lets
        // withEndAction run after they are in place.
        view.animate()
            .x(state.animationFrame.x)
            .y(state.animationFrame.y)
            .scaleX(state.scale)
            .scaleY(state.scale)
            .rotation(MathEx.toDegreesF(state.angle))
            .setDuration(0)
            .withEndAction {
                view.setLayerType(View.LAYER_TYPE_NONE, null)
                // Observers run only after the new values are set, so they see the applied state.
                for (observer in view.stateAppliedObservers)
                    observer.onStampStateApplied(view)
            }
            .start()
    }
}
