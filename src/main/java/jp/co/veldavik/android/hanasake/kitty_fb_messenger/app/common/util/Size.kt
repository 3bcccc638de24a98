package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util

/**
 * Width, Height の型が同じSize<T : Number>をセットで取り扱う用の
 * コンテナクラス
 */
data class Size<T : Number>(
    val width: T,
    val height: T
)
