/*
 * Implements DecoView.ImageLoader with Picasso. load has Picasso decode the Uri into a Target and
 * posts the bitmap, or null on failure, to the completion on the thread that called load. Each
 * target stays in targets from load until its callback fires. invalidate drops the Uri from
 * Picasso's cache so that a later load reads it again.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class PicassoImageLoader : DecoView.ImageLoader {
    // Keeps pending targets referenced until their load finishes
    val targets : MutableList<Target> = arrayListOf()
    override fun invalidate(ctx: Context, imageUri: Uri?) {
        Picasso.with(ctx).invalidate(imageUri)
    }

    override fun load(ctx: Context, imageUri: Uri?, completion: (Bitmap?) -> Unit) {
        // Handler() binds to the calling thread's Looper, so load must be called on a thread that
        // has one.
        val handler = Handler()
        val completionOnUIThread = { target: Target, img: Bitmap? ->
            handler.post { completion(img) }
            targets.remove(target)
        }
        val target = object : Target {
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) { }
            override fun onBitmapFailed(errorDrawable: Drawable?) { completionOnUIThread(this, null) }
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                completionOnUIThread(this, bitmap)
            }
        }
        // Added before into(), because a cache hit can call back at once and the removal must find
        // the target.
        targets.add(target)
        Picasso.with(ctx).load(imageUri).into(target)
    }
}
