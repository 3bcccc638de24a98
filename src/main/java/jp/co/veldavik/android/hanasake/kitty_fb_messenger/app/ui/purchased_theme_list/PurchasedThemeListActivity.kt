/*
 * Opens a screen of purchased themes. The companion start builds an explicit intent for this
 * activity and launches it from the caller's context. onCreate sets the shared base layout, then
 * configures the toolbar's back button and title, places a PurchasedThemeListFragment as the
 * content, and finally calls loadAd from BillingActivity.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.purchased_theme_list

import android.content.Context
import android.content.Intent
import android.os.Bundle

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.common.BillingActivity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation.attachContent
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation.setToolbarBackButtonAsActivityNavigation
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation.setToolbarTitle

class PurchasedThemeListActivity: BillingActivity() {

    companion object {
        fun start(ctx: Context) {
            val intent = Intent(ctx.applicationContext, PurchasedThemeListActivity::class.java)
            ctx.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before the toolbar and content calls, which act on this layout.
        setContentView(R.layout.activity_base)

        setToolbarBackButtonAsActivityNavigation()
        setToolbarTitle(R.string.title_purchased_theme_list)
        attachContent(PurchasedThemeListFragment.newInstance())

        loadAd()
    }
}
