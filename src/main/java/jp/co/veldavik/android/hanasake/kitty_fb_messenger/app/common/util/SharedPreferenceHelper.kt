package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util

import android.content.SharedPreferences

/**
 * Returns null when the key is absent. A piece that is not an integer makes toInt throw.
 */
fun SharedPreferences.getIntList(name: String): List<Int>? {
    return this.getString(name, null)?.let {
        str2list(it, Delimiter.Int) { str ->
            str.toInt()
        }
    }
}

fun SharedPreferences.Editor.putIntList(name: String, list: List<Int>): SharedPreferences.Editor {
    return this.putString(name, list2str(list, Delimiter.Int) { it.toString() })
}

private fun <T> str2list(str: String, delimiter: Delimiter, converter: (String) -> T): List<T> {
    // An empty list is stored as an empty string
    if (str.isEmpty()) return emptyList()
    // The delimiter value is used as a regular expression.
    return str.split(delimiter.value.toRegex()).map {  converter(it) }
}

private fun <T> list2str(list: List<T>, delimiter: Delimiter, converter: (T) -> String): String {
    // For example, [1, 2] becomes "1", the delimiter, then "2". An empty list becomes an empty
    // string.
    return list.fold("") { acc, s ->
        if (acc.isEmpty())
            converter(s)
        else
            "$acc${delimiter.value}${converter(s)}"
    }
}

/**
 * Separators between stored list items; each value is used as a regular expression when split.
 */
private enum class Delimiter(val value: String) {
    Int(",")
}
