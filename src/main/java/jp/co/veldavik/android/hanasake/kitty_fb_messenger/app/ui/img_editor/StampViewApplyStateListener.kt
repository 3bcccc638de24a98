/*
 * A one-shot global layout listener that removes itself and then runs a StampViewApplyState after
 * the view's next layout pass.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.view.ViewTreeObserver
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor.DecoView.StampView

class StampViewApplyStateListener internal constructor(
    private val view: StampView,
    private val applyState: StampViewApplyState
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removing the listener first keeps later layouts from applying the state again.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        applyState()
    }
}
