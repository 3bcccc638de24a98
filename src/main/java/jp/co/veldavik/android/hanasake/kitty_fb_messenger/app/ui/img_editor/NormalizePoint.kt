package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

// Maps a point in [0, edgeSize] to [-1, 1]
internal object NormalizePoint : (Float, Int) -> Float {
    /**
     * Example: point 150 on edge 200 gives 0.5, and 0 gives -1.
     */
    override fun invoke(point: Float, edgeSize: Int): Float = point / edgeSize * 2 - 1
}
