package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget

import android.content.Context
import android.util.AttributeSet

/**
 * The RecyclerView that the editor's theme and stamp strips hold in their layouts.
 */
class RecyclerView : android.support.v7.widget.RecyclerView {
    constructor(ctx: Context) : super(ctx)
    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs)
    constructor(ctx: Context, attrs: AttributeSet?, defStyle: Int) : super(ctx, attrs, defStyle)
}
