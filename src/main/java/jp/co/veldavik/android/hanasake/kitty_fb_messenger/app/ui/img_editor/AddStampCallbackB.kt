package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

/**
 * Empty handler; the given stamp state is ignored here.
 */
object AddStampCallbackB : (DecoView.StampState) -> Unit
{
    override fun invoke(state: DecoView.StampState)
    {
    }
}
