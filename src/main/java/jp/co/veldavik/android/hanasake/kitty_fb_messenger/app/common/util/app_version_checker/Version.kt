/*
 * Wraps a dotted numeric version string, rejecting any other format at construction, and orders
 * versions numerically part by part. parse turns the constructor's exception into null, so callers
 * can test input without try/catch.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.app_version_checker

/** バージョン情報 */
class Version(val value: String) : Comparable<Version> {
    init {
        // The whole string must be digits separated by single dots, as in "1.10.2"; inputs such as
        // "1.", ".1" or "1.a" fail.
        val versionRegex = Regex("""[0-9]+(\.[0-9]+)*""")
        if (!value.matches(versionRegex)) throw IllegalArgumentException("Invalid version format")
    }

    companion object {
        /**
         * バージョン列のパース
         * @param value バージョン列
         * @return 成功した場合はバージョン、それ以外はnull
         */
        fun parse(value: String): Version? {
            return try { Version(value) } catch (e: IllegalArgumentException) { null }
        }
    }

    /**
     * バージョンの等値判定
     */
    override fun equals(other: Any?): Boolean = (other as? Version)?.let { compareTo(it) == 0 } ?: false

    /**
     * バージョンの識別子
     */
    override fun hashCode(): Int = value.hashCode()

    /**
     * バージョン文字列
     */
    override fun toString(): String = value

    /**
     * バージョンの比較
     */
    override fun compareTo(other: Version): Int {
        val delimiter = "\\."
        val extractPart: List<String>.(Int) -> Int = { index ->
            if (index < size) this[index].toInt() else 0
        }
        val parseToParts: String.() -> List<String> = {
            this.split(delimiter.toRegex())
        }
        val thisParts = value.parseToParts()
        val otherParts = other.value.parseToParts()
        // Missing trailing parts count as 0, so "1.2" compares equal to "1.2.0". Parts compare as
        // integers rather than text, so "1.10" is greater than "1.9".
        val length = maxOf(thisParts.size, otherParts.size)
        for (i in 0 until length) {
            val thisPart = thisParts.extractPart(i)
            val otherPart = otherParts.extractPart(i)
            if (thisPart < otherPart) return -1
            if (thisPart > otherPart) return 1
        }
        return 0
    }
}
