/*
 * Adapts a stored stamp entity to the decoration view's stamp type, resolving its image and
 * thumbnail paths into URIs. useSize reports the image's scaled size, loading the bitmap with
 * Picasso on first use and caching the result for later calls.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.Size
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.UriBuilder
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.entities.StampEntity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor.DecoView

class Stamp(ctx: Context, entity: StampEntity) : DecoView.Stamp {
    override val imageUri: Uri? = UriBuilder.parseStampPath(ctx, entity.stampImagePath)
    override val imageScale: Float = entity.scale
    val thumbImageUri: Uri? = UriBuilder.parseStampPath(ctx, entity.thumbnailImagePath)
    private var imageSize: Size<Float>? = null

    override fun useSize(ctx: Context, f: (Size<Float>) -> Unit) {
        // A cached size goes to f at once; otherwise f runs later from the Picasso callback.
        this.imageSize?.let { f(it) } ?: run {
            Picasso.with(ctx).load(imageUri).into(object : Target {
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    // A null bitmap reports a zero size that is not cached.
                    bitmap?.let {
                        // For example, a 200x100 bitmap at scale 0.5 gives a size of 100x50.
                        val size = Size(it.width.toFloat() * imageScale, it.height.toFloat() * imageScale)

                        imageSize = size

                        f(size)
                    } ?: f(Size(0f, 0f))
                }

                // On failure f is never called.
                override fun onBitmapFailed(errorDrawable: Drawable?) {}
            })
        }
    }
}
