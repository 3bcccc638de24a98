// Stand-in for the mobile ads SDK's AdView and AdRequest. A plain stand-in written for this
// project: it shows nothing and makes no network calls; it only counts ad requests.
@file:Suppress("UNUSED_PARAMETER")
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdRequest private constructor() {
    class Builder() { fun build(): AdRequest = AdRequest() }
}

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var loadedAdCount: Int = 0
        private set

    fun loadAd(request: AdRequest) { loadedAdCount++ }
    fun resume() {}
    fun pause() {}
    fun destroy() {}
}
