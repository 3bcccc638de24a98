package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

class TopCropImageView : ImageView {

    constructor(ctx: Context) : super(ctx) {
        setup()
    }

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        setup()
    }

    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr) {
        setup()
    }

    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(ctx, attrs, defStyleAttr ,defStyleRes) {
        setup()
    }

    private fun setup() {
        // MATRIX makes ImageView draw with the imageMatrix set below; other scale types recompute
        // the matrix and discard it.
        scaleType = ScaleType.MATRIX
    }

    // Scales the drawable to cover the view and keeps its top edge aligned with the view's top.
    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        // With no drawable there is nothing to map, so the frame is applied unchanged.
        val d = drawable ?: return super.setFrame(l, t, r, b)
        // The new frame's size: width and height still hold the previous one here.
        val vw = (r - l).minus(paddingLeft).minus(paddingRight)
        val vh = (b - t).minus(paddingTop).minus(paddingBottom)
        val dw = d.intrinsicWidth
        val dh = d.intrinsicHeight
        // Cross-multiplying compares the two aspect ratios without division.
        val scale = if (dw * vh > vw * dh) vh.toFloat() / dh else vw.toFloat() / dw
        // Only the top vh/scale rows and the left vw/scale columns are mapped. For example, a
        // 100x200 drawable in a 50x50 view gives scale 0.5 and shows rows 0 to 100.
        val drawableRect = RectF(0f, 0f, vw.div(scale), vh.div(scale))
        val viewRect = RectF(0f, 0f, vw.toFloat(), vh.toFloat())
        val m = imageMatrix
        m.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.FILL)
        imageMatrix = m

        return super.setFrame(l, t, r, b)
    }
}
