/*
 * Follows a picture from TopActivity's creation dialog through the crop library's screen into the
 * image editor, for both album picks and camera shots. writeJpeg makes a 200x100 picture, red on
 * the left and blue on the right. color samples a bitmap at fractional coordinates, so tests can
 * tell where each half ended up after cropping and EXIF turning. cropAndEdit replays both
 * follow-up screens from the intents TopActivity starts and returns the bitmap the editor shows.
 * The getBitmap shadow decodes the actual stream, so the crop sees the written pixels.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.top

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.soundcloud.android.crop.Crop
import com.soundcloud.android.crop.CropImageActivity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor.DecoView
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor.ImageEditorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * A picture from the album or the camera is cropped square by the crop library and
 * opened in the image editor; a camera shot is turned by its EXIF orientation.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PictureCreationTest.AndroidGetBitmap::class])
class PictureCreationTest {

    /** Robolectric's MediaStore.Images.Media.getBitmap gives a blank 100x100 bitmap; this is Android's own code. */
    @Implements(MediaStore.Images.Media::class)
    class AndroidGetBitmap {
        companion object {
            @JvmStatic @Implementation
            fun getBitmap(cr: ContentResolver, url: Uri): Bitmap = cr.openInputStream(url)!!.use { BitmapFactory.decodeStream(it) }
        }
    }

    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun albumPictureIsCroppedAndEditedThenDialogCloses() {
        val top = openPictureCreationDialog()
        top.findViewById<View>(R.id.albumBtn).performClick()
        val pick = shadowOf(top).nextStartedActivityForResult.intent
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "image/*"), listOf(pick.action, pick.type))
        // The album result is a file URI in cacheDir, written before the result is delivered.
        val picture = Uri.fromFile(File(top.cacheDir, "album.jpg")).also { writeJpeg(top, it, null) }
        shadowOf(top).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picture))

        // Quarter and three-quarter width at mid-height show red left and blue right, so the album
        // picture is cropped square without turning.
        assertEquals(listOf("red", "blue"), cropAndEdit(top).let { listOf(it.color(.25, .5), it.color(.75, .5)) })

        top.findViewById<View>(R.id.closeButton).performClick()
        // One second of looper time lets the dialog close before the container and fragment are
        // checked.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(View.INVISIBLE, top.findViewById<View>(R.id.dialogContainerBackground).visibility)
        assertNull(top.fragmentManager.findFragmentById(R.id.dialogContainer))
    }

    @Test
    fun cameraPictureIsCroppedTurnedAndEditedAndCancelledShotIsDeleted() {
        val top = openPictureCreationDialog()
        top.findViewById<View>(R.id.cameraBtn).performClick()
        val cancelled = shadowOf(top).nextStartedActivityForResult.intent
        val entry = cancelled.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // While the camera runs, the EXTRA_OUTPUT entry already exists as one row; cancelling must
        // remove it.
        assertEquals(1, top.contentResolver.query(entry, null, null, null, null)!!.use { it.count })
        shadowOf(top).receiveResult(cancelled, Activity.RESULT_CANCELED, null)
        assertEquals(0, top.contentResolver.query(entry, null, null, null, null)!!.use { it.count })

        top.findViewById<View>(R.id.cameraBtn).performClick()
        val capture = shadowOf(top).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The EXIF tag asks for a 90° turn, and the shot goes to the URI TopActivity supplied.
        writeJpeg(top, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!, ExifInterface.ORIENTATION_ROTATE_90)
        // Result data is null, so the app has to read from the EXTRA_OUTPUT URI it created.
        shadowOf(top).receiveResult(capture, Activity.RESULT_OK, null)

        // Turned a quarter clockwise: the red left half is now on top.
        assertEquals(listOf("red", "blue"), cropAndEdit(top).let { listOf(it.color(.5, .25), it.color(.5, .75)) })
    }

    @Test
    fun cameraShotThatCannotBeReadGoesToTheCropUnturned() {
        val top = openPictureCreationDialog()
        top.findViewById<View>(R.id.cameraBtn).performClick()
        val capture = shadowOf(top).nextStartedActivityForResult.intent
        // The result points at a file that does not exist, yet a crop request still follows.
        shadowOf(top).receiveResult(capture, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(top.cacheDir, "missing.jpg"))))
        assertEquals(Crop.REQUEST_CROP, shadowOf(top).nextStartedActivityForResult.requestCode)
    }

    private fun openPictureCreationDialog(): TopActivity {
        val top = Robolectric.buildActivity(TopActivity::class.java).setup().get()
        // Five seconds of looper time let TopActivity's delayed startup tasks run before the tap.
        looper.idleFor(Duration.ofSeconds(5))
        top.findViewById<View>(R.id.pictCreationBtn).performClick()
        looper.idle()
        assertEquals(top.getString(R.string.title_make_picture), top.findViewById<TextView>(R.id.titleView).text.toString())
        return top
    }

    /** A 200x100 JPEG, red on the left and blue on the right, written as a camera app would. */
    private fun writeJpeg(activity: Activity, uri: Uri, orientation: Int?) {
        val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        // Fills blue, clips to the left 100 columns, then paints red there.
        Canvas(bitmap).apply { drawColor(Color.BLUE); clipRect(0, 0, 100, 100); drawColor(Color.RED) }
        val file = File.createTempFile("shot", ".jpg", activity.cacheDir)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // EXIF is set on a temporary file, because ExifInterface saves by path; the bytes are then
        // copied to the URI.
        orientation?.let { ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$it") }.saveAttributes() }
        activity.contentResolver.openOutputStream(uri)!!.use { it.write(file.readBytes()) }
    }

    /**
     * Runs the crop screen TopActivity started (the user waits for the crop frame and taps done),
     * hands its result back, runs the editor TopActivity starts next and returns the picture it
     * shows, checked square.
     */
    private fun cropAndEdit(top: TopActivity): Bitmap {
        val cropRequest = shadowOf(top).nextStartedActivityForResult
        assertEquals(Crop.REQUEST_CROP, cropRequest.requestCode)
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropRequest.intent).setup().get()
        // Waits until the crop screen's latest dialog is no longer showing, before tapping done.
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        crop.findViewById<View>(R.id.btn_done).performClick()
        waitUntil { crop.isFinishing }
        // Hands the crop result back to TopActivity, which then starts the editor.
        shadowOf(top).receiveResult(cropRequest.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)

        val editorIntent = shadowOf(top).nextStartedActivityForResult.intent
        assertEquals(ImageEditorActivity::class.java.name, editorIntent.component!!.className)
        val editor = Robolectric.buildActivity(ImageEditorActivity::class.java, editorIntent).setup().get()
        looper.idle()
        val decoView = editor.findViewById<DecoView>(R.id.decoView)
        assertNotNull((decoView.getChildAt(0) as ImageView).drawable)
        // backgroundImageUri must be a file URI, since only its path is decoded.
        val shown = BitmapFactory.decodeFile(decoView.backgroundImageUri!!.path)
        assertEquals("square", shown.width, shown.height)
        return shown
    }

    private fun waitUntil(done: () -> Boolean) {
        // A 60 s wall-clock limit. Each round idles the looper and sleeps 10 ms so work on other
        // threads can move on.
        val end = System.nanoTime() + Duration.ofSeconds(60).toNanos()
        while (!done()) {
            assertTrue("timed out", System.nanoTime() < end)
            looper.idle()
            Thread.sleep(10)
        }
    }

    /**
     * x and y are fractions of width and height, so 1.0 would fall outside the bitmap. Only red
     * and blue are compared, which tolerates JPEG noise away from the boundary.
     */
    private fun Bitmap.color(x: Double, y: Double) =
        getPixel((width * x).toInt(), (height * y).toInt()).let { if (Color.red(it) > Color.blue(it)) "red" else "blue" }
}
