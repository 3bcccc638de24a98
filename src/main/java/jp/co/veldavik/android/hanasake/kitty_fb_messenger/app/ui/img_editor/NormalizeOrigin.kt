package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

// Maps a value in [-1, 1] back to [0, edgeSize]
internal object NormalizeOrigin : (Float, Float) -> Float {
    override fun invoke(value: Float, edgeSize: Float): Float {
        val halfEdgeSize = edgeSize / 2
        // This undoes NormalizePoint. Example: 0.5 on edge 200 gives 150, and -1 gives 0.
        return halfEdgeSize * value + halfEdgeSize
    }
}
