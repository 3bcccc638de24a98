/*
 * Shows the stamps of one theme in a RecyclerView. Each count and bind call reads the theme's
 * stamp repository afresh, Picasso loads each thumbnail into the cell's image view, and taps go to
 * an optional handler.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.image_list.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.squareup.picasso.Picasso

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.models.Stamp
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.models.Theme
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.repositories.StampRepository
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.image_list.cell_generator.ImageListCellGenerator

class StampImageListAdapter(
        private val ctx: Context,
        private val theme: Theme,
        private val cellGenerator: ImageListCellGenerator
) : RecyclerView.Adapter<ImageListCellGenerator.ViewHolder>() {

	var stampClickHandler: ((Stamp) -> Unit)? = null

	private val inflater = LayoutInflater.from(ctx)

	/**
	 * Read from the theme on every access, not stored; while it is null the list has zero items.
	 */
	private val repository: StampRepository?
		get() = theme.stampRepository

	override fun getItemCount(): Int {
		return repository?.count ?: 0
	}

	override fun onBindViewHolder(holder: ImageListCellGenerator.ViewHolder?, position: Int) {
		if (holder == null) return
		// With no repository or no stamp here, the cell keeps whatever image and listener it had
		// from an earlier bind.
		val stamp = repository?.stampAt(ctx, position) ?: return

		Picasso.with(ctx)
				.load(stamp.thumbImageUri)
				.fit()
				.centerInside()
				.into(holder.imageView)

		// Set again on each bind so a recycled cell reports its current stamp; taps do nothing
		// while no handler is set.
		holder.itemView.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {
				stampClickHandler?.invoke(stamp)
			}
		})
	}

	override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ImageListCellGenerator.ViewHolder? {
		return cellGenerator.createViewHolder(inflater, parent)
	}
}
