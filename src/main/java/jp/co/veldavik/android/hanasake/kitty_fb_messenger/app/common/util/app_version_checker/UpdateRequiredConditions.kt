/*
 * Reads update-required rules from JSON, where optional app_version and os_version entries become
 * comparators over Version. isMatched then reports true when either the given app version or the
 * device's SDK level meets its rule.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.app_version_checker

import android.os.Build
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.obj
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.string
import org.json.JSONObject

class UpdateRequiredConditions(json: JSONObject) {
    val appVersionComparator: UpdateRequiredConditionComparator<Version>?
    val osVersionComparator: UpdateRequiredConditionComparator<Version>?

    init {
        // A plain string entry gives an Equals comparison with that version. Otherwise an object
        // with value and comparison_method is read, and any missing or unparsable part yields
        // null.
        val buildComparator = { type: String ->
            json.string(type)?.let { Version.parse(it) }?.let { versionValue ->
                UpdateRequiredConditionComparator(thresholdValue = versionValue, comparisonMethod = UpdateRequiredConditionComparator.Method.Equals)
            } ?: json.obj(type)?.let {it ->
                it.string("value")?.let { it ->
                    Version.parse(it)
                }?.let { versionValue ->
                    json.obj(type)?.let { it.string("comparison_method") }?.let { UpdateRequiredConditionComparator.Method.parse(it) }?.let { comparisonMethod ->
                        UpdateRequiredConditionComparator(thresholdValue = versionValue, comparisonMethod = comparisonMethod)
                    }
                }
            }
        }

        appVersionComparator = buildComparator("app_version")
        osVersionComparator = buildComparator("os_version")
    }

    fun isMatched(appVersion: Version): Boolean {
        val isMatchedApp = appVersionComparator?.isRequiredUpdateWithCurrentValue(appVersion) ?: false
        // The device's SDK integer is wrapped as a Version, so os_version thresholds are API
        // levels. An absent comparator counts as not matched.
        val isMatchedOs = osVersionComparator?.isRequiredUpdateWithCurrentValue(Version(Build.VERSION.SDK_INT.toString())) ?: false
        return isMatchedApp || isMatchedOs
    }

    // Equality is decided by comparing hash codes only
    override fun equals(other: Any?): Boolean {
        return this.hashCode() == other?.hashCode()
    }

    override fun hashCode(): Int  {
        // Each comparator hashes as its threshold hash xor its method hash, and a missing
        // comparator counts as 0.
        val hashValueOf = { conditions: UpdateRequiredConditionComparator<Version>? -> conditions?.let { it.thresholdValue.hashCode() xor it.comparisonMethod.hashCode() } }
        return (hashValueOf(appVersionComparator) ?: 0) xor (hashValueOf(osVersionComparator) ?: 0)
    }
}
