/*
 * Supplies image list cells that keep a set width-to-height ratio: the base interface inflates the
 * layout, finds the image view, then calls onViewHolderCreated once per holder to apply the ratio.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.image_list.cell_generator

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.AspectRatioFixableImageView

/**
 * Generate fixed width/height ratio imageView
 */
class FixedAspectRatioImageListCellGenerator(private val widthAspectRatio: Float,
                                             private val heightAspectRatio: Float) : ImageListCellGenerator {

    override val layoutResId: Int = R.layout.cell_fixed_aspect_ratio_img
    override val imageViewResId: Int = R.id.imageView

    /**
     * The cast is optional, so an image view of another type gets no ratio and raises no error.
     */
    override fun onViewHolderCreated(holder: ImageListCellGenerator.ViewHolder) {
        (holder.imageView as? AspectRatioFixableImageView)?.setAspectRatio(widthAspectRatio, heightAspectRatio)
    }
}
