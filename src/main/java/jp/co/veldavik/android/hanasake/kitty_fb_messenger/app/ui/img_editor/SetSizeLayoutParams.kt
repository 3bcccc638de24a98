/*
 * Gives a view FrameLayout parameters of a given size, pinned to the top-left corner.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.Size

object SetSizeLayoutParams : (View, Size<Float>) -> Unit
{
    override fun invoke(target: View, size: Size<Float>)
    {
        // Float sizes are truncated, not rounded, so 120.9 becomes 120 pixels.
        target.layoutParams = FrameLayout.LayoutParams(size.width.toInt(),
                                                       size.height.toInt()).apply { gravity = Gravity.LEFT or Gravity.TOP }
    }
}
