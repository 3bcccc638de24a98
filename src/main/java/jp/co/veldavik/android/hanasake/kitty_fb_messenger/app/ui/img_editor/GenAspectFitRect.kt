/*
 * Builds the on-screen rectangle for an image scaled to fit a container, centered inside
 * DecoView's image area.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.graphics.RectF
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.Size

object GenAspectFitRect : (Size<Int>, Size<Float>) -> RectF
{
    override fun invoke(imgSize: Size<Int>, containerSize: Size<Float>): RectF
    {
        val aspectFitImgSize = AspectFitImgSize(imgSize, containerSize).invoke()
        // Offsets split the leftover space evenly; a 300×150 fit inside a 300×300 image area gives
        // RectF(0, 75, 300, 225).
        val aspectFitX = (DecoView.imageSize.width - aspectFitImgSize.width) / 2
        val aspectFitY = (DecoView.imageSize.height - aspectFitImgSize.height) / 2
        return RectF(aspectFitX, aspectFitY, aspectFitImgSize.width + aspectFitX, aspectFitImgSize.height + aspectFitY)
    }
}
