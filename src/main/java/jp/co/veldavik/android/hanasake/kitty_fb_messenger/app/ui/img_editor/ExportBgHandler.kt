/*
 * Callback for an export: given the background bitmap, it asks the DecoView to build the decorated
 * image and wraps that result in an Image of the chosen MIME type.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.graphics.Bitmap

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.Image

internal class ExportBgHandler(
        private val view: DecoView,
        private val mimeType: Image.MimeType,
        private val completion: (Image?)->Unit)
: (Bitmap?)->Unit
{


    override operator fun invoke(bgImg: Bitmap?)
    {
        // A null background skips the build and passes null to completion, so callers must handle
        // a missing Image.
        if (bgImg != null)
            view.buildDecoImage(bgImg)
            {
                completion(Image(
                        view.context,
                        it,
                        mimeType))
            }
        else
            completion(null)
    }


}
