/*
 * Forces a square measurement: it picks one side length from the incoming specs and passes it on
 * as an exact spec for both dimensions, so children are laid out inside that square.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A LinearLayout kept square: an exact side decides the other, otherwise the smaller side wins.
 */
open class SquareLinearLayout : LinearLayout {
    constructor(ctx: Context) : super(ctx)
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)
    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr)
    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(ctx, attrs, defStyleAttr, defStyleRes)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val isWidthExact = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
        val isHeightExact = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
        // Only a single exact side decides. With both exact or neither, the smaller size wins. For
        // example, an AT_MOST 500 width with an exact 300 height gives 300.
        val side = when {
            isHeightExact && !isWidthExact -> height
            isWidthExact && !isHeightExact -> width
            else -> minOf(width, height)
        }
        val squareSpec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY)
        super.onMeasure(squareSpec, squareSpec)
    }
}
