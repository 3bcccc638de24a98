/*
 * Shares content to Facebook Messenger and tracks how Messenger launched the activity.
 * notifyLaunchByMessenger and onActivityResult store the relevant intent as a LaunchState.
 * shareContent reads that state to pick a path: reply with an activity result for compose or reply
 * flows, finish a pick request, or start a new share with the request code. initialize sets the
 * protocol version sent in replies and initializes the SDK.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.vendors

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.facebook.FacebookSdk
import com.facebook.messenger.MessengerThreadParams
import com.facebook.messenger.MessengerThreadParams.Origin
import com.facebook.messenger.MessengerUtils
import com.facebook.messenger.ShareToMessengerParams

class FacebookMessengerManager {

  companion object {
    private val REQUEST_CODE_SHARE_TO_MESSENGER = 0xf739
  }

  private var protocolVersion = 20150314
  /**
   * Stays null until notifyLaunchByMessenger or a matching onActivityResult runs. While null, both
   * mode flags are false and isPicking defaults to false.
   */
  private var launchState: LaunchState? = null

  val isLaunchedAsComposeMode: Boolean
    get() = launchState?.threadParams?.origin == Origin.COMPOSE_FLOW

  val isLaunchedAsReplyMode: Boolean
    get() = launchState?.threadParams?.origin == Origin.REPLY_FLOW

  fun initialize(ctx: Context, protocolVersion: Int) {
    this.protocolVersion = protocolVersion

    FacebookSdk.sdkInitialize(ctx.applicationContext)
  }

  fun notifyLaunchByMessenger(activity: Activity) {
    launchState = LaunchState(activity.intent)
  }

  fun shareContent(activity: Activity, contentUri: Uri, mimeType: String) {

    // If Messenger is not installed, the user is sent to its store listing and nothing is shared.
    if (!MessengerUtils.hasMessengerInstalled(activity)) {
      MessengerUtils.openMessengerInPlayStore(activity)
      return
    }

    val isPicking = launchState?.isPicking ?: false
    val isCompose = isLaunchedAsComposeMode
    val isReply = isLaunchedAsReplyMode

    if (isCompose || isReply) {
      // Launched from a Messenger thread: hand the content back to Messenger as the activity result
      val fbPackage = "com.facebook.orca"
      val fbExtra = "$fbPackage.extra"

      val result = Intent(Intent.ACTION_SEND)
      result.setDataAndType(contentUri, mimeType)
      result.`package` = fbPackage
      result.putExtra("$fbExtra.PROTOCOL_VERSION", protocolVersion)
      FacebookSdk.getApplicationId()?.let { result.putExtra("$fbExtra.APPLICATION_ID", it) }
      launchState?.threadParams?.threadToken?.let { result.putExtra("$fbExtra.THREAD_TOKEN", it) }

      activity.setResult(Activity.RESULT_OK, result)
      activity.finish()
      return
    }

    val shareToMessengerParams = ShareToMessengerParams
        .newBuilder(contentUri, mimeType)
        .build()

    // When launched with a pick action, the content goes back through finishShareToMessenger
    // instead of opening a new share.
    if (isPicking) {
      MessengerUtils.finishShareToMessenger(activity, shareToMessengerParams)
    } else {
      MessengerUtils.shareToMessenger(
          activity,
          REQUEST_CODE_SHARE_TO_MESSENGER,
          shareToMessengerParams)
    }
  }

  fun onActivityResult(
      requestCode: Int,
      resultCode: Int,
      data: Intent?,
      completion: () -> Unit = {}
  ) {
    if (requestCode != REQUEST_CODE_SHARE_TO_MESSENGER) return

    // A null result intent clears the state, so later shares take the plain share path.
    launchState = data?.let { LaunchState(it) }

    completion()
  }

  private class LaunchState(intent: Intent?) {
    val threadParams: MessengerThreadParams? = MessengerUtils.getMessengerThreadParamsForIntent(intent)
    /**
     * A null intent gives false.
     */
    val isPicking: Boolean = intent?.action == Intent.ACTION_PICK
  }
}
