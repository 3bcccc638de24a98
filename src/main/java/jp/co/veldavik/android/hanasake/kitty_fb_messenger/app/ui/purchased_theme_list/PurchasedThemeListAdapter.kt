/*
 * Supplies list rows for the themes in ThemeRepository.ownThemeRepository. getCount and getItem
 * ask the repository on each call rather than caching. getView reuses row views through a
 * ViewHolder kept in each view's tag, then sets the title and loads the image with Picasso.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.purchased_theme_list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.models.Theme
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.repositories.ThemeRepository

class PurchasedThemeListAdapter(private val ctx: Context): BaseAdapter() {

    private val inflater = LayoutInflater.from(ctx)
    private var repository: ThemeRepository<*> = ThemeRepository.ownThemeRepository

    /**
     * Looks up each child view once per inflated row. If an id is missing, as? gives null and that
     * view is skipped.
     */
    private class ViewHolder(val itemView: View) {
        val imageView: ImageView? = itemView.findViewById(R.id.themeImageView) as? ImageView
        val titleView: TextView?  = itemView.findViewById(R.id.themeTitleView) as? TextView
    }

    override fun getCount(): Int {
        return repository.count
    }

    override fun getItem(position: Int): Theme? {
        return repository.themeAt(ctx, position)
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        // If a recycled row's tag is not a ViewHolder, holder is null, so nothing is filled and
        // null is returned.
        val holder = if (convertView != null) {
            convertView.tag as? ViewHolder
        } else {
            val v = inflater.inflate(R.layout.cell_purchased_theme_list, parent, false)
            ViewHolder(v).also { v.tag = it }
        }

        val theme = getItem(position)

        // With a null theme, a recycled row keeps what it last showed.
        if (theme != null) {
            holder?.titleView?.text = theme.name.defaultLocaleString

            // fit() sizes the image to the ImageView's measured bounds, so the load waits for
            // layout. centerInside keeps the whole image visible.
            Picasso.with(ctx)
                    .load(theme.imageUri)
                    .fit()
                    .centerInside()
                    .into(holder?.imageView)
        }

        return holder?.itemView
    }
}
