/*
 * An ImageView that sizes itself to a fixed width-to-height ratio, taken from the aspectRatioX and
 * aspectRatioY attributes or set at runtime. The constructors that take attributes pass the styled
 * array to applyAttrs, which stores the ratio through setAspectRatio and then recycles the array.
 * A new ratio requests a fresh layout, and onMeasure derives one side from the other before
 * handing exact sizes to ImageView.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget

import android.content.Context
import android.content.res.TypedArray
import android.os.Looper
import android.util.AttributeSet
import android.widget.ImageView

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.Size

/**
 * The ImageView which is able to kept specified aspect ratio whatever its LayoutParams is.
 */
class AspectRatioFixableImageView : ImageView {
    /**
     * Ratio terms, 1:1 by default; onMeasure only ever uses them as a quotient, so 2:1 and 4:2
     * measure alike.
     */
    private var aspectRatioWidth = 1.toFloat()
    private var aspectRatioHeight = 1.toFloat()

    /**
     * No attributes are read here, so the ratio stays 1:1 until setAspectRatio is called.
     */
    constructor(ctx: Context) : super(ctx)
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        val typedArr = ctx.obtainStyledAttributes(attrs, R.styleable.AspectRatioFixableView)
        applyAttrs(typedArr)
    }
    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr) {
        val typedArr = ctx.obtainStyledAttributes(attrs, R.styleable.AspectRatioFixableView, defStyleAttr, 0)
        applyAttrs(typedArr)
    }
    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(ctx, attrs, defStyleAttr, defStyleRes) {
        val typedArr = ctx.obtainStyledAttributes(attrs, R.styleable.AspectRatioFixableView, defStyleAttr, defStyleRes)
        applyAttrs(typedArr)
    }
    private fun applyAttrs(typedArr: TypedArray) {
        @Suppress("NAME_SHADOWING")
        fun fetchAspectRatio(styleableId: Int): Float {
            // A missing attribute reads as 1, and zero or negative values are also replaced by 1.
            val attrValue = typedArr.getInteger(styleableId, 1)
            return if (attrValue > 0) attrValue.toFloat() else 1.toFloat()
        }

        val width = fetchAspectRatio(R.styleable.AspectRatioFixableView_aspectRatioX)
        val height = fetchAspectRatio(R.styleable.AspectRatioFixableView_aspectRatioY)

        setAspectRatio(width, height)
        // Recycling comes after both reads, because the array must not be used once it is
        // recycled.
        typedArr.recycle()
    }

    /**
     * Set aspect ratio.
     *
     * @param width   The width value of aspect ratio
     * @param height  The height value of aspect ratio
     */
    fun setAspectRatio(width: Float, height: Float) {
        aspectRatioWidth = width
        aspectRatioHeight = height

        // The new ratio takes a new measure. requestLayout() and invalidate() may only be called on
        // the UI thread, so from any other thread they are posted.
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            requestLayout()
            invalidate()
        } else {
            post { requestLayout() }
            postInvalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        // A side can serve as the base only when its mode is AT_MOST or EXACTLY and its size is
        // above 0.
        val isWidthSpecified: Boolean = widthMode != MeasureSpec.UNSPECIFIED && width > 0
        val isHeightSpecified: Boolean = heightMode != MeasureSpec.UNSPECIFIED && height > 0

        val adjustedSize: Size<Int>

        @Suppress("NAME_SHADOWING")
        fun measureAdjustedSizeWithWidth(): Size<Int> {
            // For example, width 300 with ratio 4:3 gives 300 * 3 / 4 = 225; toInt drops any
            // fraction.
            val adjustedHeight = width.toFloat() * aspectRatioHeight / aspectRatioWidth
            return Size(width, adjustedHeight.toInt())
        }

        @Suppress("NAME_SHADOWING")
        fun measureAdjustedSizeWithHeight(): Size<Int> {
            val adjustedWidth = height.toFloat() * aspectRatioWidth / aspectRatioHeight
            return Size(adjustedWidth.toInt(), height)
        }

        when {
            isWidthSpecified && !isHeightSpecified -> adjustedSize = measureAdjustedSizeWithWidth()
            !isWidthSpecified && isHeightSpecified -> adjustedSize = measureAdjustedSizeWithHeight()
            // When both sides or neither side is usable, the smaller size is the base and a tie
            // goes to height; a 200x300 spec at 1:1 becomes 200x200.
            width < height -> adjustedSize = measureAdjustedSizeWithWidth()
            else -> adjustedSize = measureAdjustedSizeWithHeight()
        }

        // Both specs become EXACTLY, so ImageView takes the computed size whatever the incoming
        // modes or limits were.
        val adjustedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(adjustedSize.width, MeasureSpec.EXACTLY)
        val adjustedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(adjustedSize.height, MeasureSpec.EXACTLY)

        super.onMeasure(adjustedWidthMeasureSpec, adjustedHeightMeasureSpec)
    }
}
