/*
 * Holds a localized price string and marks the single shared zero price.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.models

import java.text.NumberFormat

class Price {
    companion object {
        val zero = Price()
    }

    val localizedString: String
    val isZero: Boolean

    private constructor() {
        // Formats zero in the default locale's currency; only this constructor sets isZero true.
        this.localizedString = NumberFormat.getCurrencyInstance().format(0)
        this.isZero = true
    }

    constructor(localizedString: String) {
        this.localizedString = localizedString
        this.isZero = false
    }

}
