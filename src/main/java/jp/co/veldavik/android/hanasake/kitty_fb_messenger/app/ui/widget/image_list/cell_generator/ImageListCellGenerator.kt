package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.image_list.cell_generator

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/**
 * Provides implementation for managing ImageListView's cell's ViewHolder views
 */
interface ImageListCellGenerator {

    val layoutResId : Int
    val imageViewResId : Int

    fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup?): ViewHolder {
        // Passing false lets parent supply layout params only; RecyclerView attaches the view
        // itself.
        inflater.inflate(layoutResId, parent, false).let {
            val holder = ViewHolder(it, imageViewResId)
            // Runs once per holder at creation, not on every bind.
            onViewHolderCreated(holder)
            return holder
        }
    }

    // If there is specific view operation, this method is called (e.g. fixing view sizes)
    fun onViewHolderCreated(holder: ViewHolder) {}

    class ViewHolder(itemView: View, imageViewResId: Int) : RecyclerView.ViewHolder(itemView) {
        /**
         * Throws at creation if the id is missing or not an ImageView.
         */
        val imageView : ImageView = itemView.findViewById(imageViewResId) as ImageView
    }
}
