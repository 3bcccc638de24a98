/*
 * Shows the themes of a required repository in a RecyclerView. Each bind fetches one theme,
 * Picasso loads its image scaled to fit inside the cell's image view, and taps go to an optional
 * handler.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.image_list.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.squareup.picasso.Picasso

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.models.Theme
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.repositories.ThemeRepository
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.image_list.cell_generator.ImageListCellGenerator

class ThemeImageListAdapter(
        private val ctx: Context,
        private val repository: ThemeRepository<*>,
        private val cellGenerator: ImageListCellGenerator
) : RecyclerView.Adapter<ImageListCellGenerator.ViewHolder>() {


	var themeClickHandler: ((Theme) -> Unit)? = null

	private val inflater = LayoutInflater.from(ctx)

	override fun getItemCount(): Int {
		return repository.count
	}

	override fun onBindViewHolder(holder: ImageListCellGenerator.ViewHolder?, position: Int) {
		if (holder == null) {
			return
		}

		// Used directly with no null check, so every position below count needs a theme.
		val theme = repository.themeAt(ctx, position)

		Picasso.with(ctx)
				.load(theme.imageUri)
				.fit()
				.centerInside()
				.into(holder.imageView)

		// Replaced on each bind so a recycled cell reports its current theme.
		holder.itemView.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {
				themeClickHandler?.invoke(theme)
			}
		})
	}

	/**
	 * viewType is ignored, so every cell has the same layout.
	 */
	override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ImageListCellGenerator.ViewHolder? {
		return cellGenerator.createViewHolder(inflater, parent)
	}
}
