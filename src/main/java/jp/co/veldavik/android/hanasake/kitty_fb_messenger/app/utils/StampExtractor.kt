/*
 * Decrypts the bundled "stamps" asset using the key in secretKeyBase and a cipher name that
 * getAlgorithm builds at runtime. It writes the plaintext to the cache directory as a zip, unpacks
 * it into filesDir and deletes the temporary file. All of its state is held in companion fields.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.utils

import android.content.Context
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.extractAll
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipFile
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * スタンプ展開
 *
 */
class StampExtractor {
    companion object {
        private var secretKeyBase = "YOUR_SECRET_KEY_HERE"
        // 暗号アルゴリズム名を分割して保持し、getAlgorithm() で組み立てる
        private var algorithmHead = "b".toByteArray()
        private var algorithmTail = "lowfi".toByteArray()
        private var algorithmParts = arrayOf(
            "S".toByteArray(),
            "H".toByteArray()
        )

        fun extract(ctx: Context) {
            val encryptedStampData =
                ctx.assets.open("stamps").use {
                    val out = ByteArrayOutputStream()
                    it.copyTo(out)
                    out.toByteArray()
                }
            val actualAlgorithm = "${getAlgorithm()}/ECB/PKCS5Padding"
            val cipher = Cipher.getInstance(actualAlgorithm)
            // Only the first 16 characters of secretKeyBase form the key, as US-ASCII bytes; a
            // shorter string throws StringIndexOutOfBoundsException.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(secretKeyBase.substring(0, 16).toByteArray(Charsets.US_ASCII), actualAlgorithm))

            val stampData = cipher.doFinal(encryptedStampData)

            // The cache file is overwritten on every run.
            val cacheFile = File("${ctx.cacheDir}/stamps")

            cacheFile.writeBytes(stampData)

            // ZipFile needs a file on disk, so the bytes are written first; use closes the zip
            // before deletion.
            ZipFile(cacheFile).use { cacheZip ->
                cacheZip.extractAll(ctx.filesDir)
            }
            // Deletion is reached only when extraction succeeds; an exception above leaves the
            // cache file behind.
            cacheFile.delete()
        }

        /**
         * Joins the uppercased head, the tail unchanged and each part lowercased in array order;
         * reduce throws if algorithmParts is empty.
         */
        private fun getAlgorithm(): String {
            val algorithmHeadString = String(algorithmHead, Charsets.US_ASCII)
            val algorithmTailString = String(algorithmTail, Charsets.US_ASCII)
            val algorithmPartsString = algorithmParts.map { it.toString(Charsets.US_ASCII).lowercase() }

            val sb = StringBuilder()
            sb.append(algorithmHeadString.uppercase())
            sb.append(algorithmTailString)
            sb.append(algorithmPartsString.reduce { acc, s -> acc + s })

            return sb.toString()
        }
    }
}
