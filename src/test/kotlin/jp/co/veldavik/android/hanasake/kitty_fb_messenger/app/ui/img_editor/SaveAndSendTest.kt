/*
 * Drives the image editor's save dialog under Robolectric and checks both of its outcomes. Save
 * writes a decorated JPEG to public Pictures storage. Send either hands the picture to Messenger
 * or opens Messenger's store page. A shadowed media scanner records each path it is given, so
 * tests learn which file was written by reading MediaScanner.scanned, and mountStorage empties
 * that list before every test. Tests that need Messenger call installMessenger before building the
 * editor; then each opens the dialog through tapInSaveDialog and reads the latest dialog message,
 * the started intents or the activity result.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.TextView
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.top.TopActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** Saving the decorated picture, and sending it to Messenger. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1000dp", shadows = [SaveAndSendTest.MediaScanner::class])
class SaveAndSendTest {

    /** The device's media scanner: it registers each file it is given and calls back with its entry. */
    @Implements(MediaScannerConnection::class)
    class MediaScanner {
        /**
         * scanned lives in a companion object, so it is shared across tests and must be cleared.
         * It grows by one per path, so its size doubles as the id in the returned content URI: the
         * first file scanned gets .../media/1.
         */
        companion object {
            val scanned = mutableListOf<String>()

            @JvmStatic @Implementation
            fun scanFile(context: Context, paths: Array<String>, mimeTypes: Array<String>?, callback: MediaScannerConnection.OnScanCompletedListener?) {
                // The callback runs synchronously inside scanFile, so whatever waits on the scan
                // continues in the same looper turn; a null callback still has its path recorded.
                paths.forEach { scanned += it; callback?.onScanCompleted(it, Uri.parse("content://media/external/images/media/${scanned.size}")) }
            }
        }
    }

    /** Messenger's provider of the protocol versions it speaks. */
    class MessengerVersions : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the URI, projection and selection and always answers with one row whose version
         * column is 20150314. The reply test expects that same number back as PROTOCOL_VERSION.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf("version")).apply { addRow(arrayOf(20150314)) }
        /**
         * The provider is read-only: type and insert give null, delete and update report 0 rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Before
    fun mountStorage() {
        // Without this, paths from the previous test would remain and scanned.single() would fail.
        MediaScanner.scanned.clear()
        // Every test starts with writable storage; saveWithoutWritableStorageShowsTheError
        // switches it to read-only afterward.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    /**
     * Messenger is another app: installed here as a package with its versions provider, on an
     * emulator running a debug build, where the SDK doesn't check Messenger's signature.
     */
    private fun installMessenger() {
        val app = RuntimeEnvironment.getApplication()
        ShadowBuild.setBrand("generic")
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // Only the package name is set. sendWithoutMessengerOpensItsStorePage differs by lacking
        // this package and ends on the store page instead.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.facebook.orca" })
        // The authority given here is the one under which the version row is served.
        Robolectric.setupContentProvider(MessengerVersions::class.java, "com.facebook.orca.provider.MessengerPlatformProvider")
    }

    /** Opens the save dialog of [editor] and taps one of its buttons. */
    private fun tapInSaveDialog(editor: ImageEditorActivity, buttonId: Int) {
        editor.findViewById<View>(R.id.saveButton).performClick()
        idleUntil()
        editor.findViewById<View>(buttonId).performClick()
        // A scanned path signals that a save finished. With idleUntil's 100 ms of looper time per
        // try, 100 tries allow about 10 s. When nothing is ever scanned, as with read-only
        // storage, all tries run out and the caller carries on.
        idleUntil(100) { MediaScanner.scanned.isNotEmpty() }
        // Further rounds let the result dialog and the loading indicator settle before assertions.
        idleUntil()
    }

    /**
     * Null when no dialog has been shown or the newest one has no message view.
     */
    private val latestMessage get() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun saveWritesTheDecoratedPictureToPictures() {
        val editor = buildEditor().setup().get()
        editor.addStamps(0)
        tapInSaveDialog(editor, R.id.saveBtn)

        // single() also asserts that exactly one file reached the scanner.
        val saved = File(MediaScanner.scanned.single())
        assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), editor.getString(R.string.image_saved_dir_name)), saved.parentFile)
        assertTrue(saved.name, saved.name.matches(Regex("image_\\d{14}\\.jpg")))
        val image = BitmapFactory.decodeFile(saved.path)
        // The 400x400 source picture comes out as 1000x1000, so the saved size does not follow the
        // input size.
        assertEquals(1000 to 1000, image.width to image.height)
        // The first 70s stamp is red in the middle, on the blue picture.
        val (middle, corner) = image.getPixel(500, 500) to image.getPixel(50, 50)
        // The loose thresholds absorb JPEG colour loss. (500,500) is the centre, under the stamp;
        // (50,50) lies outside it on the blue background.
        assertTrue(Color.red(middle) > 180 && Color.blue(middle) < 90)
        assertTrue(Color.blue(corner) > 180 && Color.red(corner) < 90)
        assertEquals(editor.getString(R.string.msg_save_img_success), latestMessage)
        assertEquals(View.INVISIBLE, editor.findViewById<View>(R.id.loadingIndicator).visibility)
    }

    @Test
    fun saveWithoutWritableStorageShowsTheError() {
        // Set before the editor is built, so storage is already read-only when Save runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY)
        val editor = buildEditor().setup().get()
        tapInSaveDialog(editor, R.id.saveBtn)
        assertTrue(MediaScanner.scanned.isEmpty())
        assertEquals(editor.getString(R.string.msg_save_img_failure), latestMessage)
    }

    @Test
    fun saveWhenThePictureIsGoneShowsTheErrorAndHidesTheIndicator() {
        val editor = buildEditor().setup().get()
        // The picture is deleted after setup, so the failure surfaces at save time rather than at
        // load.
        File(editor.cacheDir, "picture.jpg").delete()
        editor.findViewById<View>(R.id.saveButton).performClick()
        idleUntil()
        editor.findViewById<View>(R.id.saveBtn).performClick()
        // Waits on the failure message rather than the scanner, because no scan happens on this
        // path.
        idleUntil(50) { latestMessage == editor.getString(R.string.msg_save_img_failure) }
        idleUntil()
        assertEquals(editor.getString(R.string.msg_save_img_failure), latestMessage)
        assertEquals(View.INVISIBLE, editor.findViewById<View>(R.id.loadingIndicator).visibility)
    }

    @Test
    fun sendSharesToMessengerAndTheResultDeletesTheTemporaryFile() {
        installMessenger()
        val editor = buildEditor().setup().get()
        tapInSaveDialog(editor, R.id.sendBtn)

        val share = shadowOf(editor).nextStartedActivityForResult
        assertEquals(listOf(Intent.ACTION_SEND, "com.facebook.orca", "image/jpeg"), share.intent.run { listOf(action, `package`, type) })
        // EXTRA_STREAM holds a file URI, and its path must be the very file the scanner received.
        val sent = File(share.intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!)
        assertEquals(MediaScanner.scanned.single(), sent.path)
        assertTrue(sent.exists())
        // Delivering RESULT_OK is what deletes the shared file, so the file exists only while
        // Messenger has it.
        shadowOf(editor).receiveResult(share.intent, Activity.RESULT_OK, Intent())
        assertFalse(sent.exists())
    }

    @Test
    fun sendWithoutMessengerOpensItsStorePage() {
        val editor = buildEditor().setup().get()
        tapInSaveDialog(editor, R.id.sendBtn)
        val store = shadowOf(editor).nextStartedActivity
        // No installMessenger here, so the editor starts an ACTION_VIEW on the market URI for
        // Messenger's package.
        assertEquals(Intent.ACTION_VIEW to "market://details?id=com.facebook.orca", store.action to store.dataString)
    }

    @Test
    fun sendWhenLaunchedToReplyReturnsThePictureToMessenger() {
        installMessenger()
        val extras = Bundle().apply {
            putBoolean("com.facebook.orca.extra.IS_REPLY", true)
            putString("com.facebook.orca.extra.THREAD_TOKEN", "thread-1")
        }
        // Builds a reply launch: ACTION_PICK, a category carrying the protocol version, and the
        // reply extras nested under al_applink_data then extras.
        val launch = Intent(Intent.ACTION_PICK).addCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")
            .putExtra("al_applink_data", Bundle().apply { putBundle("extras", extras) })
        val top = Robolectric.buildActivity(TopActivity::class.java, launch).setup().get()
        idleUntil(50)
        // TopActivity starts the editor for a result, and buildEditor reuses that very intent so
        // the editor sees what TopActivity passed on.
        ImageEditorActivity.start(top, Uri.fromFile(File(top.cacheDir, "picture.jpg")))
        val request = shadowOf(top).nextStartedActivityForResult
        val editor = buildEditor(request.intent).setup().get()
        tapInSaveDialog(editor, R.id.sendBtn)

        // In reply mode, Send finishes the editor with a result instead of starting a share.
        assertTrue(editor.isFinishing)
        val result = shadowOf(editor).resultIntent
        assertEquals(listOf(Intent.ACTION_SEND, "com.facebook.orca", "thread-1", 20150314),
            listOf(result.action, result.`package`, result.getStringExtra("com.facebook.orca.extra.THREAD_TOKEN"), result.getIntExtra("com.facebook.orca.extra.PROTOCOL_VERSION", 0)))
        assertEquals(MediaScanner.scanned.single(), result.data!!.path)

        // Passing the editor's result back makes TopActivity finish with RESULT_OK and the same
        // intent, forwarding the reply to Messenger.
        shadowOf(top).receiveResult(request.intent, shadowOf(editor).resultCode, result)
        assertTrue(top.isFinishing)
        assertEquals(Activity.RESULT_OK to result, shadowOf(top).resultCode to shadowOf(top).resultIntent)
    }
}
