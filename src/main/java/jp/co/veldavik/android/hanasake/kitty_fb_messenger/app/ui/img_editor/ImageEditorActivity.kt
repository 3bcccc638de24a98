/*
 * Runs the image editor screen. start launches it for a result with an image Uri, and onCreate
 * sets the toolbar, attaches an ImageEditorFragment for that Uri and loads an ad. The companion
 * onActivityResult takes the launching activity's request and result codes. When the editor
 * returned RESULT_OK and the Messenger manager reports compose or reply mode, it hands the data on
 * as the launcher's own result and closes the launcher. The instance onActivityResult passes
 * results to the fragment in the content container.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.getFBStampApp
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.common.BaseActivity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation.attachContent
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation.setToolbarBackButtonAsActivityNavigation
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation.setToolbarTitle

class ImageEditorActivity : BaseActivity() {

    companion object {
        private val INTENT_NAME_IMG_URI = "ImageUri"
        /**
         * Shared by start and the companion onActivityResult, so a result carrying any other
         * request code is ignored there.
         */
        private val REQUEST_CODE_IMAGE_EDITOR = 86129

        fun start(activity: BaseActivity, imgUri: Uri) {
            val intent = Intent(activity, ImageEditorActivity::class.java)
            intent.putExtra(INTENT_NAME_IMG_URI, imgUri)
            activity.startActivityForResult(intent, REQUEST_CODE_IMAGE_EDITOR)
        }

        fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode == REQUEST_CODE_IMAGE_EDITOR) {
                if (resultCode == Activity.RESULT_OK) {
                    // Facebook Messenger の compose / reply モードで起動された場合は結果を返して閉じる
                    activity.getFBStampApp()?.fbMessengerManager?.let { messengerMgr ->
                        if (messengerMgr.isLaunchedAsComposeMode || messengerMgr.isLaunchedAsReplyMode) {
                            // The result is set before finish so that it reaches whoever started
                            // the launcher.
                            activity.setResult(Activity.RESULT_OK, data)
                            activity.finish()
                            // Called right after finish, with no_anim for both enter and exit, so
                            // the launcher closes without a transition.
                            activity.overridePendingTransition(R.anim.no_anim, R.anim.no_anim)
                            return
                        }
                    }
                    // 上記でなければ何もしない
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

        setToolbarBackButtonAsActivityNavigation()
        setToolbarTitle(R.string.title_make_picture)

        // If the Uri extra is missing, no fragment is attached and the screen shows only the
        // toolbar and the ad.
        intent.getParcelableExtra<Uri?>(INTENT_NAME_IMG_URI)?.let {
            attachContent(ImageEditorFragment.newInstance(it))
        }

        loadAd()
    }

    /**
     * Messenger's share is started from this activity, so its result is handed on to the editor
     * fragment, which posted it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If the container holds no fragment, the result is dropped.
        fragmentManager.findFragmentById(R.id.contentContainer)?.onActivityResult(requestCode, resultCode, data)
    }
}
