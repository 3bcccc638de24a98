/*
 * Inflates the save dialog layout into this RelativeLayout and passes taps on its send and save
 * buttons to two optional callbacks. Every constructor runs the same setup, so the wiring is in
 * place however the view is created. The callbacks are read at click time, so they can be assigned
 * after construction; while one is null its button does nothing.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R

class SaveDialogContent : RelativeLayout {

    var saveButtonClickHandler: (() -> Unit)? = null

    var sendButtonClickHandler: (() -> Unit)? = null

    constructor(context: Context?) : super(context) {
        setup()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setup()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setup()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        setup()
    }

    private fun setup() {
        // Passing this as the root with attachToRoot true makes the inflated buttons children of
        // this view, so the findViewById calls below can find sendBtn and saveBtn.
        LayoutInflater.from(context).inflate(R.layout.dialog_content_save, this, true)
                .let {
                    findViewById<View>(R.id.sendBtn)
                            .setOnClickListener {
                                sendButtonClickHandler?.invoke()
                            }
                    findViewById<View>(R.id.saveBtn)
                            .setOnClickListener {
                                saveButtonClickHandler?.invoke()
                            }
                }
    }
}
