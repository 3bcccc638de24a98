/*
 * These helpers set the toolbar title, the shadow background and the back button's behaviour on
 * any activity. Each one finds its view by id and does nothing if the view is missing; the title
 * and back button helpers also do nothing if the view is not the expected widget type.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation

import android.app.Activity
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R

/**
 * アクティビティのツールバータイトルを設定する
 * どのアクティビティのレイアウトにも Toolbar がある想定
 * @param resId アクティビティのラベルリソースID
 */
fun Activity.setToolbarTitle(resId:Int) {
    (findViewById<View>(R.id.toolbarTitleView) as? TextView)?.setText(resId)
}

/**
 * アクティビティのツールバーの影を設定する
 * どのアクティビティのレイアウトにも Toolbar がある想定
 * @param resId リソースID
 */
fun Activity.setToolbarShadowResource(resId: Int){
    findViewById<View>(R.id.toolBarShadow)?.setBackgroundResource(resId)
}

/**
 * ツールバーの戻るボタンに進行中のアクティビティを finish() する挙動を付ける
 */
fun Activity.setToolbarBackButtonAsActivityNavigation() {
    val backBtn = findViewById<View>(R.id.toolbarBackBtn) as? ImageButton
    // The back button only becomes visible when this is called, and a click finishes the activity.
    backBtn?.visibility = View.VISIBLE
    backBtn?.setOnClickListener {
        finish()
    }
}
