/*
 * Adds spacing around the items of a RecyclerView grid with spanCount columns. Each item's column
 * comes from its adapter position. The left and right insets are split by column, every item gets
 * bottom spacing, and items in the first row also get top spacing.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

class GridSpacingItemDecoration(private val spacing: Int, private val spanCount: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
        if (parent != null) {
            val position = parent.getChildAdapterPosition(view)
            // The column is computed from the position alone, which holds when every item takes
            // one cell.
            val column = position % spanCount

            // For example, with spacing 12 and spanCount 3, column 0 gets left 12 and right 4,
            // column 1 gets 8 and 8, and column 2 gets 4 and 12.
            outRect?.left = (spacing.toFloat() -  (spacing / spanCount) * column).toInt()
            outRect?.right = (spacing.toFloat() / spanCount * (1 + column)).toInt()

            outRect?.bottom = spacing

            // Only the first row gets spacing above it
            if (position < spanCount) {
                outRect?.top = spacing
            }
        }
    }
}
