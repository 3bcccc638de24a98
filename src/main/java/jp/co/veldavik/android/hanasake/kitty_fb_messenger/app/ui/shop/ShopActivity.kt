/*
 * Opens the shop screen, an activity built on BillingActivity. onCreate sets the shared base
 * layout, then the toolbar back button and title, then places ShopFragment as the content and
 * calls loadAd.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.shop

import android.content.Context
import android.content.Intent
import android.os.Bundle
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.common.BillingActivity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation.attachContent
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation.setToolbarBackButtonAsActivityNavigation
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation.setToolbarTitle

class ShopActivity : BillingActivity() {

    companion object {
        fun start(ctx : Context) {
            // The intent is built from the application context but started through ctx. If ctx is
            // an activity, the new screen joins that activity's task.
            val intent = Intent(ctx.applicationContext, ShopActivity::class.java)
            ctx.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set first, so the toolbar and content calls after it run against an
        // inflated view tree.
        setContentView(R.layout.activity_base)
        setToolbarBackButtonAsActivityNavigation()
        setToolbarTitle(R.string.title_shop)
        attachContent(ShopFragment.newInstance())
        loadAd()
    }
}
