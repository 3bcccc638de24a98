package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.Size

class AspectFitImgSize(private val imgSize: Size<Int>, private val containerSize: Size<Float>) : () -> Size<Float>
{
    override fun invoke(): Size<Float>
    {
        // The longer side fills the container and the other keeps the ratio; 400×200 into width
        // 300 gives 300×150.
        return if (imgSize.width >= imgSize.height)
        {
            Size(containerSize.width, imgSize.height * containerSize.width / imgSize.width)
        }
        else
        {
            Size(imgSize.width * containerSize.height / imgSize.height, containerSize.height)
        }
    }
}
