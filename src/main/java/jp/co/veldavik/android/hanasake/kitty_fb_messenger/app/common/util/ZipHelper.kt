/*
 * Extracts every entry of a ZipFile into a directory given as a path or a File. Each entry's
 * target is canonicalized and checked by isWithin, and entries resolving outside the output
 * directory are silently skipped. Parent directories are created as needed, and file data is
 * copied in 4096-byte chunks.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile

fun ZipFile.extractAll(outputDirPath: String) {
    extractAll(File(outputDirPath))
}

private fun File.isWithin(dir: File): Boolean {
    val base = dir.canonicalPath
    val target = canonicalPath
    // Appending the separator stops a sibling such as /data/out2 from matching base /data/out.
    val prefix = if (base.endsWith(File.separator)) base else base + File.separator
    return target == base || target.startsWith(prefix)
}

fun ZipFile.extractAll(outputDir: File) {

    if (!outputDir.exists()) {
        outputDir.mkdirs()
    }

    // If the directory can't be created or written, nothing is extracted and no error is raised.
    if (outputDir.exists() && outputDir.isDirectory && outputDir.canWrite()) {
        val entries = this.entries()
        while (entries.hasMoreElements()) {
            val entry = entries.nextElement()
            val outFile = File("$outputDir/${entry.name}")
            if (!outFile.isWithin(outputDir)) {
                continue
            }

            if (!outFile.parentFile.exists()) {
                outFile.parentFile.mkdirs()
            }

            if (entry.isDirectory) {
                if (!outFile.exists()) {
                    outFile.mkdirs()
                }
            } else {
                if (!outFile.exists()) {
                    outFile.createNewFile()
                }

                // FileOutputStream truncates an existing file, so its earlier contents are
                // overwritten.
                FileOutputStream(outFile).use { outStream ->
                    val inputStream = this.getInputStream(entry)
                    inputStream.use { inStream ->
                        val buf = ByteArray(4096)
                        while (true) {
                            val len = inStream.read(buf)
                            if (len == -1) {
                                break
                            }
                            outStream.write(buf, 0, len)
                        }
                    }
                }
            }
        }
    }
}
