/*
 * Decides whether an update is required by comparing a current value against a fixed threshold,
 * using one of five comparison operators chosen through a string id.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.app_version_checker

class UpdateRequiredConditionComparator<T: Comparable<T>> (
        val thresholdValue: T,
        val comparisonMethod: Method
) {
    enum class Method (val id: String) {
        Lower("Lower"),
        LowerOrEquals("LowerOrEquals"),
        Equals("Equals"),
        LargerOrEquals("LargerOrEquals"),
        Larger("Larger")
        ;
        companion object {
            /**
             * Matching is exact and case-sensitive, and any unknown id returns null.
             */
            fun parse(id: String): Method? {
                return values().firstOrNull { item -> item.id == id }
            }
        }
    }

    /**
     * Gives true when currentValue stands in the chosen relation to thresholdValue. For example,
     * Lower with a threshold of 5 and a current value of 3 gives true.
     */
    fun isRequiredUpdateWithCurrentValue(currentValue: T): Boolean {
        return when (comparisonMethod) {
            Method.Lower -> currentValue < thresholdValue
            Method.LowerOrEquals -> currentValue <= thresholdValue
            Method.Equals -> currentValue == thresholdValue
            Method.LargerOrEquals -> currentValue >= thresholdValue
            Method.Larger -> currentValue > thresholdValue
        }
    }
}
