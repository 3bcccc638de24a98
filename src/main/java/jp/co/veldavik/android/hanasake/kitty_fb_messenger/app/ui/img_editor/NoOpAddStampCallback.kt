/*
 * A stamp-added callback that ignores the stamp state it receives.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

object NoOpAddStampCallback : (DecoView.StampState) -> Unit
{
    override fun invoke(state: DecoView.StampState)
    {
    }
}
