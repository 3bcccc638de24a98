package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget

import android.view.ViewGroup

object EasyLayoutKit {
    const val MP = ViewGroup.LayoutParams.MATCH_PARENT

    object Params {
        /**
         * A new instance on every read, so views never share one LayoutParams.
         */
        val matchesParent: ViewGroup.LayoutParams
            get() = ViewGroup.LayoutParams(MP, MP)
    }
}
