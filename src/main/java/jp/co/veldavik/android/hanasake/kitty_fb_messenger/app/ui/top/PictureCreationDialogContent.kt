/*
 * Inflates the dialog layout into itself on construction and forwards taps on its two buttons to
 * whichever handler is assigned at tap time.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.top

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R

/**
 * Holds the album and camera buttons of the make-picture dialog. Callers react to taps by
 * assigning the two handlers below.
 */
class PictureCreationDialogContent : RelativeLayout {

    /**
     * Read when the tap happens, so it may be assigned after construction. While it is null, taps
     * are ignored.
     */
    var albumButtonClickHandler: (() -> Unit)? = null

    var pictureTakingButtonClickHandler: (() -> Unit)? = null

    constructor(context: Context?) : super(context) {
        setup()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setup()
    }

    /**
     * Inflation has to come before the lookups, because the buttons exist only after it.
     */
    private fun setup() {
        LayoutInflater.from(context).inflate(R.layout.dialog_content_picture_creation, this, true)
        findViewById<View>(R.id.albumBtn).setOnClickListener { albumButtonClickHandler?.invoke() }
        findViewById<View>(R.id.cameraBtn).setOnClickListener { pictureTakingButtonClickHandler?.invoke() }
    }
}
