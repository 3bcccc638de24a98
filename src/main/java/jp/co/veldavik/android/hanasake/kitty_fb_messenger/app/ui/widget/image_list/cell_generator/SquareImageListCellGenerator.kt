/*
 * Supplies image list cells from a layout and image view id only; no per-holder step runs, so any
 * square shape comes from the layout.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.image_list.cell_generator

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R

/**
 * A layout for square image cell (height==width)
 */
class SquareImageListCellGenerator : ImageListCellGenerator {

    override val layoutResId: Int = R.layout.cell_square_img
    override val imageViewResId: Int = R.id.imageView

}
