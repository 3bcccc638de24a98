/*
 * Builds Uris for files bundled in app assets and for stamp files under the app's files directory.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util

import android.content.Context
import android.net.Uri
import java.io.File

class UriBuilder {

    companion object {
        fun parseAssetPath(assetPath: String): Uri {
            return Uri.parse("file:///android_asset/$assetPath")
        }

        /**
         * Resolves to filesDir/stamps/stampPath without checking that the file exists.
         */
        fun parseStampPath(ctx: Context, stampPath: String): Uri {
            return Uri.fromFile(File("${ctx.filesDir}/stamps/$stampPath"))
        }
    }
}
