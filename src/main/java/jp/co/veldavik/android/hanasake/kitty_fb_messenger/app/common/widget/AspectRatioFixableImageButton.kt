/*
 * Keeps an ImageButton's measured size at a fixed width-to-height ratio. The ratio comes from the
 * aspectRatioX and aspectRatioY XML attributes, which the constructors that take attributes read
 * through applyAttrs, or from setAspectRatio at runtime. Both paths store the two floats that
 * onMeasure reads. onMeasure takes one side from the parent's constraints, derives the other from
 * the ratio and passes both to ImageButton's own measuring.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget

import android.content.Context
import android.content.res.TypedArray
import android.os.Looper
import android.util.AttributeSet
import android.widget.ImageButton

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.Size

class AspectRatioFixableImageButton: ImageButton {
    /**
     * The ratio defaults to 1:1, and the Context-only constructor keeps it because it reads no
     * attributes.
     */
    private var aspectRatioWidth: Float = 1.0F
    private var aspectRatioHeight: Float = 1.0F

    constructor(ctx: Context) : super(ctx)

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        val typedArr = ctx.obtainStyledAttributes(attrs, R.styleable.AspectRatioFixableView)
        applyAttrs(typedArr)
    }

    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int): super(ctx, attrs, defStyleAttr) {
        val typedArr = ctx.obtainStyledAttributes(attrs, R.styleable.AspectRatioFixableView, defStyleAttr, 0)
        applyAttrs(typedArr)
    }

    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        ctx,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        val typedArr = ctx.obtainStyledAttributes(attrs, R.styleable.AspectRatioFixableView, defStyleAttr, defStyleRes)
        applyAttrs(typedArr)
    }

    /**
     * A missing attribute, or a value of zero or less, falls back to 1, so a ratio from XML never
     * has a zero divisor in onMeasure. For example, aspectRatioX=16 with aspectRatioY=0 gives
     * 16:1. recycle() comes last because the lambda reads from the TypedArray until then.
     */
    private fun applyAttrs(typedArr: TypedArray) {
        val fetchAspectRatio = { styleableId: Int ->
            val attrValue = typedArr.getInteger(styleableId, 1)

            if (attrValue > 0) {
                attrValue.toFloat()
            } else {
                1F
            }
        }

        val width = fetchAspectRatio(R.styleable.AspectRatioFixableView_aspectRatioX)
        val height = fetchAspectRatio(R.styleable.AspectRatioFixableView_aspectRatioY)

        setAspectRatio(width, height)
        typedArr.recycle()
    }

    fun setAspectRatio(width: Float, height: Float) {
        aspectRatioWidth = width
        aspectRatioHeight = height

        // The new ratio takes a new measure. requestLayout() and invalidate() are only legal on the
        // UI thread; setAspectRatio may be called from any thread, so other threads post them.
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

        // A side counts as given only under EXACTLY or AT_MOST with a positive size, so
        // UNSPECIFIED sizes are ignored.
        val isWidthSpecified = widthMode != MeasureSpec.UNSPECIFIED && width > 0
        val isHeightSpecified = heightMode != MeasureSpec.UNSPECIFIED && height > 0

        // toInt() truncates, so a width of 100 at 3:2 gives a height of 66.
        val measureAdjustedSizeWithWidth = {
            val adjustedHeight = (width * aspectRatioHeight / aspectRatioWidth).toInt()

            Size(width, adjustedHeight)
        }

        val measureAdjustedSizeWithHeight = {
            val adjustedWidth = (height * aspectRatioWidth / aspectRatioHeight).toInt()

            Size(adjustedWidth, height)
        }

        // Derive the free dimension from the specified one; if both or neither are given, fit to the smaller side
        val adjustedSize = when {
            isWidthSpecified && !isHeightSpecified -> {
                measureAdjustedSizeWithWidth()
            }

            !isWidthSpecified && isHeightSpecified -> {
                measureAdjustedSizeWithHeight()
            }

            // With both sides given as 300x500 and a ratio of 4:3, 300 < 500 picks the width, and
            // the height becomes 300*3/4 = 225. If neither side is given, both sizes are 0 and the
            // else branch yields 0x0.
            width < height -> {
                measureAdjustedSizeWithWidth()
            }

            else -> {
                measureAdjustedSizeWithHeight()
            }
        }

        // EXACTLY makes super.onMeasure keep the derived size as it is, instead of renegotiating
        // it against the parent's original modes.
        val adjustedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(adjustedSize.width, MeasureSpec.EXACTLY)
        val adjustedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(adjustedSize.height, MeasureSpec.EXACTLY)

        super.onMeasure(adjustedWidthMeasureSpec, adjustedHeightMeasureSpec)
    }
}
