package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.splash_screen

import android.app.Activity
import android.os.Handler

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R

fun Activity.showSplashScreen() {
    // A splash restored with the activity, as after a rotation, is the one dismissed below.
    val dialog = fragmentManager.findFragmentByTag("splash_screen") as? SplashScreenFragment
        ?: SplashScreenFragment().also { it.show(fragmentManager, "splash_screen") }
    val displayTime = resources.getInteger(R.integer.splash_screen_display_time).toLong()
    runOnUiThread {
        // The Handler is created inside runOnUiThread, so it is bound to the main looper and the
        // dismissal runs there.
        Handler().postDelayed({
            dialog.dismiss()
        }, displayTime)
    }
}
