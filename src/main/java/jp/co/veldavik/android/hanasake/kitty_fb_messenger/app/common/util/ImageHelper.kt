/*
 * Reads an image's EXIF orientation from a Uri and turns it into clockwise degrees.
 * getExifRotation first resolves the Uri to a File through getFileFromMediaUri. A "file" Uri maps
 * straight to its path. A "content" Uri is looked up in the provider's path column, and if that
 * query throws IllegalArgumentException, getFileFromMediaUriPfd copies the content into a cache
 * temp file instead. A Uri that yields no File, or a file ExifInterface cannot open, gives
 * rotation 0.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

object ImageHelper {

    /**
     * The result is only ever 0, 90, 180 or 270. Flipped or transposed orientations, and images
     * with no orientation tag, fall through to 0.
     */
    fun getExifRotation(ctx: Context, resolver: ContentResolver, imageUri: Uri): Int {

        return when (val file: File? = getFileFromMediaUri(ctx, resolver, imageUri)) {
            null -> 0
            else -> {
                // A missing or unreadable file has no orientation either, so it means rotation 0.
                val exif = try { ExifInterface(file.absolutePath) } catch (e: IOException) { return 0 }
                when(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270
                    else -> 0
                }
            }
        }
    }

    /**
     * mediaUri.scheme is matched against these two values, and any other scheme makes
     * getFileFromMediaUri return null.
     */
    private val SCHEME_CONTENT = "content"
    private val SCHEME_FILE = "file"

    /** imageUri から File を取得する.
     * imageUri の Scheme が "file" の場合, file:///xxx/xxx.jpg という感じなので File(uri.path) で得られる.
     * imageUri の Scheme が "content" のときは "com.android.providers.media.MediaProvider" 以下のContentのことである.
     * これは content://media/external/images/media/18910 のような形式.
     * MediaProvider の場合は MediaStore.Image.Media.DATA から File Path を得られる.
     * query が IllegalArgumentException を投げた場合は getFileFromMediaUriPfd で取得する.
     */
    private fun getFileFromMediaUri(ctx: Context, resolver: ContentResolver, mediaUri: Uri): File? {
        val file: File?
        when (mediaUri.scheme) {
            // path!! throws NullPointerException when a file Uri carries no path.
            SCHEME_FILE -> file = mediaUri.path!!.let { File(it) }
            SCHEME_CONTENT -> {
                val filePathColumn = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME)
                file = try {
                    val fileCursor: Cursor? = resolver.query(mediaUri, filePathColumn, null, null, null)
                    fileCursor?.use { cursor ->
                        var filePath: String? = null
                        if (cursor.moveToFirst()) {
                            val columnIndex: Int
                            // For Uris with this prefix, the display name rather than the DATA
                            // column becomes the File path.
                            val isGooglePhotosUri = mediaUri.toString().startsWith("content://com.google.android.gallery3d")
                            if (isGooglePhotosUri) {
                                columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
                            } else {
                                columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                            }
                            // getColumnIndex gives -1 when the provider lacks the column, so
                            // filePath stays null and the result is null.
                            if (columnIndex != -1) {
                                filePath = cursor.getString(columnIndex)
                            }
                        }
                        // An empty string counts as no path, so no File is built from it.
                        if (!filePath.isNullOrEmpty()) {
                            File(filePath)
                        } else {
                            null
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    // Only IllegalArgumentException leads to the copy, and other exceptions
                    // propagate. A null cursor gives null here without any copy.
                    getFileFromMediaUriPfd(ctx, resolver, mediaUri)
                }
            }
            else -> file = null
        }
        return file
    }

    /**
     * Each call creates a new temp file in the cache directory, and nothing in this object deletes
     * it.
     */
    internal fun getFileFromMediaUriPfd(ctx: Context, resolver: ContentResolver, mediaUri: Uri): File {

        // uri 先のデータをキャッシュディレクトリの一時ファイルにコピーして返す

        fun fileFromPfdStream(inStream: FileInputStream, outStream: FileOutputStream) {
            val buf = ByteArray(4096)
            do {
                // read returns -1 at end of stream, and only numread bytes are written each time.
                // For example, a 10000-byte source is written as 4096, 4096 and 1808.
                val numread = inStream.read(buf)
                if (numread == -1) {
                    break
                } else {
                    outStream.write(buf, 0, numread)
                }
            } while (true)
        }

        val tmpFilePath = File.createTempFile("image", "tmp", ctx.getCacheDir()).absolutePath
        // open { inStream, outStream }
        val inStream = resolver.openFileDescriptor(mediaUri, "r")
            .let { FileInputStream(it!!.fileDescriptor) }
        // use closes both streams, inner first, even when the copy throws.
        inStream.use {
            FileOutputStream(tmpFilePath).use { tmpFileStream ->
                // process
                fileFromPfdStream(inStream, tmpFileStream)
            }
        }
        return File(tmpFilePath)
    }
}
