/*
 * Drives the image-sizing views with Robolectric and reads their results: the crop views' image
 * matrix scale after layout, and the aspect-ratio views' size after a ratio change. It also
 * evaluates AspectFitImgSize directly.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.LinearLayout
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.Size
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor.AspectFitImgSize
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The sizes that the cropping and ratio-keeping image views and the editor's aspect fit give. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageFittingTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Reads the x and y scale from the view's 3x3 image matrix.
     */
    private fun ImageView.scales() = FloatArray(9).also { imageMatrix.getValues(it) }.let { it[Matrix.MSCALE_X] to it[Matrix.MSCALE_Y] }

    @Test
    fun cropViewsScaleAWidePictureToTheFrameItIsGiven() {
        // A 200x100 bitmap scales by 1 in a 100x100 frame and by 0.5 in a 50x50 one. The factor is
        // frame height over bitmap height, so the wider side overflows and is cropped.
        listOf(TopCropImageView(activity), BottomCropImageView(activity)).forEach { view ->
            view.setImageDrawable(BitmapDrawable(activity.resources, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)))
            // The height fills the frame and the width keeps the ratio, at the first layout and at a resize.
            assertEquals(listOf(1f to 1f, 0.5f to 0.5f), listOf(100, 50).map { view.layout(0, 0, it, it); view.scales() })
        }
    }

    @Test
    fun aspectRatioSetAtRunTimeResizesTheView() {
        val view = AspectRatioFixableImageView(activity)
        val button = AspectRatioFixableImageButton(activity)
        // A fixed width of 100 with wrap-content height leaves the height to the ratio.
        activity.setContentView(LinearLayout(activity).apply {
            listOf(view, button).forEach { addView(it, LinearLayout.LayoutParams(100, LinearLayout.LayoutParams.WRAP_CONTENT)) }
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.setAspectRatio(2f, 1f)
        button.setAspectRatio(2f, 1f)
        // Idling after setAspectRatio lets the relayout run. A 2:1 ratio on width 100 gives height
        // 50.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(100 to 50, 100 to 50), listOf(view, button).map { it.width to it.height })
    }

    @Test
    fun aspectFitKeepsThePictureInsideItsContainer() {
        // 400x400 into 600x300 is limited by height to 300x300; 400x200 into 300x300 is limited by
        // width to 300x150.
        assertEquals(listOf(Size(300f, 300f), Size(300f, 150f)),
            listOf(Size(400, 400) to Size(600f, 300f), Size(400, 200) to Size(300f, 300f)).map { (img, container) -> AspectFitImgSize(img, container)() })
    }
}
