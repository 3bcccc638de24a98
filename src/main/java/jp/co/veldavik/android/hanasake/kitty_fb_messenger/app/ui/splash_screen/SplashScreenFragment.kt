/*
 * Shows the splash layout in a white, full-screen dialog that the user cannot cancel.
 * onCreateDialog builds the dialog, onCreateView supplies its content, and onActivityCreated sizes
 * the window to the display's pixel width and height. dismiss does not close the dialog at once.
 * It plays a zoom-and-fade animation on the splash view, and a second, shorter fade then dismisses
 * the dialog with state loss allowed.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.splash_screen

import android.app.Dialog
import android.app.DialogFragment
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AccelerateInterpolator

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.EasyLayoutKit
import kotlinx.android.synthetic.main.fragment_splash_screen.*

class SplashScreenFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_splash_screen, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window!!.setBackgroundDrawable(ColorDrawable(Color.WHITE))
            window!!.setLayout(EasyLayoutKit.MP, EasyLayoutKit.MP)
            isCancelable = false
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Make the dialog full screen size.
        dialog.window!!.attributes.apply {
            val dm = resources.displayMetrics
            width   = dm.widthPixels
            height  = dm.heightPixels
            dialog.window!!.attributes = this
        }
    }

    // The closing fade starts 400 ms in and runs for 150 ms, so the dialog closes at about 550 ms
    // while the 700 ms zoom is still running. With no splash view, the call does nothing.
    override fun dismiss() {
        splashScreenView?.let { splashScreen ->
            splashScreen.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // The view stays on a hardware layer only while this animation runs. The end action
            // returns it to no layer.
            splashScreen
                .animate()
                .scaleX(4f)
                .scaleY(4f)
                .alpha(0f)
                .setDuration(700)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction { splashScreen.setLayerType(View.LAYER_TYPE_NONE, null) }
                .start()
            // The dialog is dismissed only when this fade ends, so it stays until the animation
            // finishes; the activity's state may have been saved by then.
            splashScreen
                .animate()
                .alpha(0f)
                .setStartDelay(400)
                .setDuration(150)
                .withEndAction { dismissAllowingStateLoss() }
                .start()
        }
    }
}
