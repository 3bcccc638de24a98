/*
 * A custom view that inflates the shop theme list layout into itself, shows themes in a horizontal
 * list, and passes taps on the purchased button to an optional callback. Every constructor runs
 * setup, so the layout and the listener exist before any property is used. The adapter property
 * reads and writes the list's own adapter and stores nothing of its own.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.shop.theme_list

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.image_list.adapter.ThemeImageListAdapter
import kotlinx.android.synthetic.main.shop_theme_list.view.*

class ShopThemeListView : RelativeLayout {


    constructor(ctx: Context): super(ctx) {
        setup()
    }
    constructor(ctx: Context, attrs: AttributeSet): super(ctx, attrs) {
        setup()
    }
    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int): super(ctx, attrs, defStyleAttr) {
        setup()
    }
    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int): super(ctx, attrs, defStyleAttr, defStyleRes) {
        setup()
    }


    private fun setup() {
        LayoutInflater.from(context).inflate(R.layout.shop_theme_list, this, true)

        // The handler is read when the tap happens, so it can be set after construction. While it
        // is null, a tap does nothing.
        purchasedBtn.setOnClickListener { purchasedButtonClickHandler?.invoke() }

        setupThemeList()
    }

    private fun setupThemeList() {
        themeListView.layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.HORIZONTAL
        }
    }


    // Reading gives null when the list has no adapter or one of another type. Setting calls
    // swapAdapter with true, which removes and recycles the old adapter's views.
    var adapter: ThemeImageListAdapter?
        get() = themeListView.adapter as? ThemeImageListAdapter
        set(value) { themeListView.swapAdapter(value, true) }


    var purchasedButtonClickHandler: (() -> Unit)? = null
}
