/*
 * Shows a sideways-scrolling list of stamp images with a back button. Every constructor calls
 * setup, which inflates the layout into this view, wires the button and gives the list a
 * horizontal LinearLayoutManager. The host fills the list through setAdapter and reacts to the
 * button by assigning backButtonClickHandler, which can be set at any time after construction.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor.stamp_list

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.common.TabButton
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.image_list.adapter.StampImageListAdapter

class ImageEditorStampListView : RelativeLayout {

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
        // Inflating with attachToRoot true makes the layout's children children of this view, so
        // the findViewById calls below only work after this step.
        LayoutInflater.from(context)
                .inflate(R.layout.img_editor_stamp_list, this, true)

        findViewById<TabButton>(R.id.backBtn).setOnClickListener {
            // The handler is read at tap time, so a handler assigned later still fires; while it
            // is null a tap does nothing.
            this.backButtonClickHandler?.invoke()
        }
        this.setupStampList()
    }

    private fun setupStampList() {
        val layoutMgr = LinearLayoutManager(this.context)
        layoutMgr.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.stampListView).let {
            it.layoutManager = layoutMgr
        }
    }

    var backButtonClickHandler : (()->Unit)? = null

    fun setAdapter(adapter: StampImageListAdapter) {
        // Passing true to swapAdapter recycles the current item views instead of letting the new
        // adapter reuse them.
        findViewById<RecyclerView>(R.id.stampListView).swapAdapter(adapter, true)
    }
}
