package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.Size

class AspectFitImgSize(private val imgSize: Size<Int>, private val containerSize: Size<Float>) : () -> Size<Float>
{
    override fun invoke(): Size<Float>
    {
        // The side that is longer relative to the container's fills it and the other keeps the
        // ratio; 400×200 into 300×300 gives 300×150, and 400×400 into 600×300 gives 300×300.
        return if (imgSize.width * containerSize.height >= imgSize.height * containerSize.width)
        {
            Size(containerSize.width, imgSize.height * containerSize.width / imgSize.width)
        }
        else
        {
            Size(imgSize.width * containerSize.height / imgSize.height, containerSize.height)
        }
    }
}
