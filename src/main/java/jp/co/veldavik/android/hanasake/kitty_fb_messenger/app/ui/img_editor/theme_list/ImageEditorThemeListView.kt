/*
 * Shows a sideways-scrolling list of theme images with a shop button, built like the stamp list.
 * Every constructor inflates the layout, wires the button to shopButtonClickHandler and gives the
 * list a horizontal LinearLayoutManager. The adapter is a property that reads and writes the
 * RecyclerView's own adapter rather than a separate field, so the view and the property always
 * agree.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor.theme_list

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.common.TabButton
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.image_list.adapter.ThemeImageListAdapter

class ImageEditorThemeListView : RelativeLayout {

    constructor(ctx: Context) : super(ctx) {
        this.setup()
    }
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        this.setup()
    }
    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr : Int) : super(ctx, attrs, defStyleAttr) {
        this.setup()
    }
    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr : Int, defStyleRes : Int) : super(ctx, attrs, defStyleAttr, defStyleRes) {
        this.setup()
    }

    private fun setup() {
        LayoutInflater.from(context)
                .inflate(R.layout.img_editor_theme_list, this, true)

        findViewById<TabButton>(R.id.shopBtn).setOnClickListener {
            // The handler is looked up on each tap, so it may be assigned or replaced later; while
            // it is null a tap does nothing.
            this.shopButtonClickHandler?.invoke()
        }
        this.setupThemeList()
    }

    private fun setupThemeList() {
        val layoutMgr = LinearLayoutManager(this.context)
        layoutMgr.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.themeListView).let {
            it.layoutManager = layoutMgr
        }
    }

    var shopButtonClickHandler : (()->Unit)? = null

    var adapter: ThemeImageListAdapter?
        get() = findViewById<RecyclerView>(R.id.themeListView).adapter as? ThemeImageListAdapter
        set(value) {
            // A null value detaches the current adapter; true recycles the old item views rather
            // than handing them to the new adapter.
            findViewById<RecyclerView>(R.id.themeListView).swapAdapter(value, true)
        }
}
