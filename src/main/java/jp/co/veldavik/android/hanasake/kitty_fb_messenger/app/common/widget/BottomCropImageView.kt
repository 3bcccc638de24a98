package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

class BottomCropImageView : ImageView {
    constructor(ctx: Context) : super(ctx) { setup() }
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) { setup() }
    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr) { setup() }
    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(ctx, attrs, defStyleAttr, defStyleRes) { setup() }

    private fun setup() {
        // MATRIX scale type is required, or ImageView ignores the matrix set in setFrame.
        scaleType = android.widget.ImageView.ScaleType.MATRIX
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        // The new frame's size: width and height still hold the previous one here.
        val viewWidth = r - l - paddingLeft - paddingRight
        val viewHeight = b - t - paddingTop - paddingBottom

        // Nothing to crop until an image has been set
        val drawable = drawable ?: return super.setFrame(l, t, r, b)

        val drawableWidth = drawable.intrinsicWidth
        val drawableHeight = drawable.intrinsicHeight

        val scale: Float
        // Cross-multiplying compares the drawable and view aspect ratios without division.
        if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
            scale = viewHeight.toFloat() / drawableHeight.toFloat()
        } else {
            scale = viewWidth.toFloat() / drawableWidth.toFloat()
        }

        // This keeps the bottom viewHeight / scale rows, so any excess height is cut from the top,
        // and the left viewWidth / scale columns, so any excess width is cut from the right.
        // For example, a 100x300 drawable in a 200x200 view gives scale 2 and a source from y=250
        // to 300.
        val drawableRect = RectF(0f, drawableHeight - viewHeight / scale, viewWidth / scale, drawableHeight.toFloat())
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())

        val matrix = imageMatrix
        matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.FILL)
        // Assigning back through the setter makes the view apply the new matrix.
        imageMatrix = matrix

        return super.setFrame(l, t, r, b)
    }
}
