/*
 * Fades in the active-stamp frame over a target stamp. First the frame gets the stamp's size as
 * top-left FrameLayout params. It then takes the stamp's current state and adds an observer to
 * that state, so later changes reach the frame. ActivateGlobalLayoutListener runs this once, after
 * a layout pass.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout.LayoutParams
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.Size
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.size
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor.DecoView.ActiveStampFrameView
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor.DecoView.StampState
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor.DecoView.StampView

internal class StartActivateAnimation(
    private val view: ActiveStampFrameView,
    private val target: StampView
) : () -> Unit {
    override fun invoke() {
        fun syncSize(targetSize: Size<Int>) {
            // New params are built on each call, so the frame takes the stamp's current pixel
            // size.
            view.layoutParams =
                LayoutParams(targetSize.width, targetSize.height).apply {
                    gravity = Gravity.TOP or Gravity.LEFT
                }
        }

        fun setupStateUpdater(targetState: StampState) {
            view.updateState(targetState)
            // Keep the frame in sync while the framed stamp still holds this state
            targetState.stateObservers += {
                val stampView = view.stampView
                if (stampView != null) {
                    // The observer is never removed from the state. This check stops an old state
                    // from overwriting the frame after the frame shows another stamp, and a null
                    // stampView skips the update.
                    if (stampView.state == targetState)
                        view.updateState(targetState)
                }
            }
        }
        syncSize(target.size)
        setupStateUpdater(target.state)

        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // Alpha animates to 1 over 200 ms from its current value, and the hardware layer is
        // dropped at the end.
        view.animate()
            .setDuration(200)
            .alpha(1f)
            .withEndAction {
                view.setLayerType(View.LAYER_TYPE_NONE, null)
            }
            .start()
    }
}
