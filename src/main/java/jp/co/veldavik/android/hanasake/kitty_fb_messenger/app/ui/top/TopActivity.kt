/*
 * Home screen that turns a gallery pick or a camera photo into a square crop and passes it to
 * ImageEditorActivity. The picture button opens a modal dialog whose body comes from
 * generateDialogContent; its album and camera buttons start activities for result.
 * onActivityResult routes by request code: handleTakenPicture starts the square crop, and
 * handleCroppedPicture may rotate the crop before opening the editor. pictureSavedUri and
 * imageAdjustDegree carry state between launch, capture result and crop result, so that order must
 * hold.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.top

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View

import com.soundcloud.android.crop.Crop

import java.io.File

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.getFBStampApp
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.Image
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.ImageHelper
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.AspectRatioFixableImageButton
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.common.BaseActivity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor.ImageEditorActivity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation.showModalDialog
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.shop.ShopActivity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.splash_screen.showSplashScreen
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.FlowerDialogFragment

class TopActivity : BaseActivity(), FlowerDialogFragment.Companion.ContentGenerator {

    companion object {
        private val ALBUM_REQUEST_CODE = 500
        private val CAMERA_REQUEST_CODE = 510
    }

    /**
     * MediaStore row made before the camera starts; cleared once its result arrives, and deleted
     * first if the capture did not return RESULT_OK.
     */
    private var pictureSavedUri: Uri? = null
    /**
     * Rotation in degrees from ImageHelper.getExifRotation, set only for camera results; null
     * means the crop is used as is, and the crop result always clears it.
     */
    private var imageAdjustDegree: Int? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_top)

        showSplashScreen()

        getFBStampApp()?.fbMessengerManager?.notifyLaunchByMessenger(this)

        findViewById<AspectRatioFixableImageButton>(R.id.pictCreationBtn).setOnClickListener { openPictureCreationDialog() }
        findViewById<AspectRatioFixableImageButton>(R.id.shopBtn).setOnClickListener { openShop() }

        loadAd()
    }

    private fun openPictureCreationDialog() {
        val dialog = FlowerDialogFragment.newInstance(R.string.title_make_picture)
        showModalDialog(dialog)
    }

    private fun openShop() {
        ShopActivity.start(this)
    }

    /**
     * Builds the dialog body on request through the ContentGenerator interface and wires its two
     * buttons to openAlbum and openCamera.
     */
    override fun generateDialogContent(): View {
        val content = PictureCreationDialogContent(this)
        content.albumButtonClickHandler = { openAlbum() }
        content.pictureTakingButtonClickHandler = { openCamera() }
        return content
    }

    private fun openAlbum() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(intent, ALBUM_REQUEST_CODE)
    }

    private fun openCamera() {
        val fileName = "fbstamp_${System.currentTimeMillis()}.jpg"
        val contentVals = ContentValues()
        contentVals.put(MediaStore.Images.Media.TITLE, fileName)
        contentVals.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // The row is inserted before launch so the camera app writes into this URI through
        // EXTRA_OUTPUT; the result handler reads it back.
        pictureSavedUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentVals)

        val intent = Intent()
        intent.action = MediaStore.ACTION_IMAGE_CAPTURE
        intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureSavedUri)
        startActivityForResult(intent, CAMERA_REQUEST_CODE)
    }

    private fun beginCrop(imgUri: Uri) {
        // Fixed name in cacheDir, so each crop overwrites the previous one.
        val dest = Uri.fromFile(File(cacheDir, "cropped"))
        Crop.of(imgUri, dest).asSquare().start(this)
    }

    private fun handleTakenPicture(resultCode: Int, data: Intent?, isConsideredOrientation: Boolean) {
        if (resultCode != RESULT_OK) {
            pictureSavedUri?.let {
                // Removes the row made for a cancelled capture; after an album pick this is
                // normally already null.
                contentResolver.delete(it, null, null)
                pictureSavedUri = null
            }
        } else {
            // An album result supplies its URI in data; a camera result may not, so the saved
            // MediaStore URI is the fallback.
            val uri = data?.data ?: pictureSavedUri

            uri?.let {
                if (isConsideredOrientation) {
                    // Only camera results read rotation; album picks pass false, so no rotation is
                    // applied to them.
                    imageAdjustDegree = ImageHelper.getExifRotation(this, contentResolver, it)
                }
                beginCrop(it)
            }
            // Cleared even when no URI was found, so a later album pick cannot reuse a stale
            // camera row.
            pictureSavedUri = null
        }
    }

    private fun handleCroppedPicture(resultCode: Int, data: Intent?) {
        if (resultCode != RESULT_OK) {
            imageAdjustDegree = null
        } else {
            val cropImgUri = Crop.getOutput(data)
            var imgUri = cropImgUri
            imageAdjustDegree?.let {
                // Falls back to the unrotated crop if rotation yields no URI; a degree of 0 also
                // returns the crop URI unchanged.
                imgUri = adjustCameraImageOrientation(cropImgUri, it.toFloat()) ?: cropImgUri
            }
            imageAdjustDegree = null
            ImageEditorActivity.start(this, imgUri)
        }
    }

    private fun adjustCameraImageOrientation(imageUri: Uri, degree: Float): Uri? {
        var rotatedImgUri: Uri? = imageUri
        // A zero degree skips decoding, e.g. 0f returns imageUri, while 90f decodes, rotates by 90
        // and stores a new Image whose URI is returned.
        if (degree != 0f) {
            val cameraImg = MediaStore.Images.Media.getBitmap(contentResolver, imageUri)
            val matrix = Matrix()
            matrix.postRotate(degree)
            val rotatedImg = Bitmap.createBitmap(cameraImg, 0, 0, cameraImg.width, cameraImg.height, matrix, true)
            rotatedImgUri = Image(this, rotatedImg).uri
        }
        return rotatedImgUri
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to the editor first; only the three request codes below are then
        // handled here, and other codes are ignored.
        ImageEditorActivity.onActivityResult(this, requestCode, resultCode, data)

        if (requestCode == ALBUM_REQUEST_CODE) {
            handleTakenPicture(resultCode, data, false)
        } else if (requestCode == CAMERA_REQUEST_CODE) {
            handleTakenPicture(resultCode, data, true)
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCroppedPicture(resultCode, data)
        }
    }
}
