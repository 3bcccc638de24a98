package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.payment

/**
 * Gives the billing public key that IabHelper checks purchases with. No real key is held here:
 * the value is a placeholder.
 */
class IabPublicKeyBuilder {
    fun build(): String = "YOUR_IAB_PUBLIC_KEY_HERE"
}
