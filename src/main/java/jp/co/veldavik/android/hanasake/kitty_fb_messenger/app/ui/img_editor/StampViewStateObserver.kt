package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.Size
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.sizeF

internal class StampViewStateObserver(private val view: DecoView.StampView) : (DecoView.StampState) -> Unit
{
    override fun invoke(state: DecoView.StampState)
    {
        // Built once so the same state application runs either immediately or later from the
        // layout listener.
        val applyState = StampViewApplyState(view, state)
        // Apply right away once the view has been laid out, otherwise wait for the first layout pass
        if (view.sizeF != Size(0f, 0f))
        {
            applyState.invoke()
        }
        else
        {
            view.viewTreeObserver.addOnGlobalLayoutListener(StampViewApplyStateListener(view, applyState))
        }
    }
}
