/*
 * Runs the given StartActivateAnimation once, on the next global layout pass of the stamp view,
 * removing itself first so later layouts do not repeat it.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.view.ViewTreeObserver
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor.DecoView.StampView

class ActivateGlobalLayoutListener internal constructor(
    private val target: StampView,
    private val startActivateAnimation: StartActivateAnimation
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        target.viewTreeObserver.removeOnGlobalLayoutListener(this)
        startActivateAnimation()
    }
}
