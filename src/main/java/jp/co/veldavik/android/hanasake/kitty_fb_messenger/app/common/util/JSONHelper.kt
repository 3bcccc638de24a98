/*
 * Extension functions read a named field from a JSONObject and return null, instead of throwing,
 * when the key is missing or the value has the wrong type. Each one passes its getter to the
 * private parse helper.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util

import org.json.JSONException
import org.json.JSONObject

/**
 * [JSONObject]を操作する拡張関数
 */

fun JSONObject.obj(name: String) = parse(name) { getJSONObject(it) }

fun JSONObject.array(name: String) = parse(name) { getJSONArray(it) }

fun JSONObject.string(name: String) = parse(name) { get(it) as? String }

fun JSONObject.boolean(name: String) = parse(name) { getBoolean(it) }

fun JSONObject.objList(
        name: String
): List<JSONObject>? = parse(name) {
    with(getJSONArray(it)) {
        // If any element is not an object, getJSONObject throws, so the whole list becomes null
        // rather than a partial list.
        List(length()) { i -> getJSONObject(i) }
    }
}

private fun <T> JSONObject.parse(
        name: String,
        parser: (String) -> T
): T? = try {
    if (has(name)) parser(name) else null
} catch (e: JSONException) {
    null
}
