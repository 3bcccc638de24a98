/*
 * Defines a square, clickable tab button that inflates the btn_tab layout into itself and stacks
 * its children vertically. Each constructor inflates first and then applies the TabButton icon and
 * label attributes, because those setters write into the inflated iconView and labelView. The
 * public setters let code change the icon or label after construction.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.common

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.SquareLinearLayout

class TabButton : SquareLinearLayout {
    constructor(ctx : Context) : super(ctx) {
        setup()
    }

    constructor(ctx : Context, attrs : AttributeSet) : super(ctx, attrs) {
        setup()

        // No default style is passed here, so only the XML attributes and the theme are read.
        val typedArr = ctx.obtainStyledAttributes(attrs, R.styleable.TabButton)
        applyAttrs(typedArr)
    }

    constructor(ctx : Context, attrs : AttributeSet, defStyleAttr : Int) : super(ctx, attrs, defStyleAttr) {
        setup()

        val typedArr = ctx.obtainStyledAttributes(attrs, R.styleable.TabButton, defStyleAttr, 0)
        applyAttrs(typedArr)
    }

    constructor(ctx : Context, attrs : AttributeSet, defStyleAttr : Int, defStyleRes : Int) : super(ctx, attrs, defStyleAttr, defStyleRes) {
        setup()

        val typedArr = ctx.obtainStyledAttributes(attrs, R.styleable.TabButton, defStyleAttr, defStyleRes)
        applyAttrs(typedArr)
    }

    private fun setup() {
        LayoutInflater.from(context).inflate(R.layout.btn_tab, this, true)
        orientation = VERTICAL
        // With a weight sum of 1, children's layout weights act as fractions of the height.
        weightSum = 1.0f
        isClickable = true
    }

    private fun applyAttrs(typedArr: TypedArray) {
        // A resource id of 0 means no icon was given.
        val iconResId = typedArr.getResourceId(R.styleable.TabButton_icon, 0)
        // Valid resource ids are positive, so 0 or any missing value leaves the layout's icon
        // unchanged.
        if (iconResId > 0) {
            setIconResource(iconResId)
        }

        val label = typedArr.getString(R.styleable.TabButton_label)
        label?.apply {
            setLabel(label)
        }
        // The TypedArray is recycled last, since it must not be read after recycling.
        typedArr.recycle()
    }

    fun setIconResource(resId : Int) {
        findViewById<ImageView>(R.id.iconView).setImageResource(resId)
    }

    fun setLabel(label : String) {
        findViewById<TextView>(R.id.labelView).text = label
    }

    fun setLabelResource(resId : Int) {
        // Resolves the string resource, then applies it through setLabel.
        val label = resources.getString(resId)
        setLabel(label)
    }
}
