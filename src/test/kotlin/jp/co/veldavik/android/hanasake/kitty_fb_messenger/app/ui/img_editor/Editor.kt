package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/** The editor as TopActivity starts it, with a blue 400x400 picture (cacheDir/picture.jpg) or [intent]. */
fun buildEditor(intent: Intent? = null): ActivityController<ImageEditorActivity> {
    val app = RuntimeEnvironment.getApplication()
    val picture = File(app.cacheDir, "picture.jpg")
    picture.outputStream().use {
        Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }
    return Robolectric.buildActivity(ImageEditorActivity::class.java,
        intent ?: Intent(app, ImageEditorActivity::class.java).putExtra("ImageUri", Uri.fromFile(picture)))
}

/** Runs the main looper until [done], giving Picasso's background thread time to load. */
fun idleUntil(tries: Int = 10, done: () -> Boolean = { false }) {
    repeat(tries) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return
        Thread.sleep(10)
    }
}

internal val DecoView.stampViews get() = (0 until stampContainerView.childCount).map { stampContainerView.getChildAt(it) as DecoView.StampView }

/** Puts stamps of the first owned theme (70s) from the stamp list, by their positions in it. */
fun ImageEditorActivity.addStamps(vararg positions: Int) {
    val deco = findViewById<DecoView>(R.id.decoView)
    findViewById<RecyclerView>(R.id.themeListView).getChildAt(0).performClick()
    idleUntil()
    positions.forEachIndexed { i, position ->
        findViewById<RecyclerView>(R.id.stampListView).getChildAt(position).performClick()
        idleUntil(100) { deco.stampViews.size == i + 1 }
    }
    idleUntil()
}
