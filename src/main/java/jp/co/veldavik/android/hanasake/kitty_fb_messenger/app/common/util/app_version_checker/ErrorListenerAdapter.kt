/*
 * Wraps a Kotlin function as a Volley error listener, so each error response is handed straight to
 * that function.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.app_version_checker

import com.android.volley.Response
import com.android.volley.VolleyError

internal class ErrorListenerAdapter(
        private val function: (error: VolleyError) -> Unit
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        function(error)
    }
}
