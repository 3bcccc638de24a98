/*
 * Pins the rules behind the update check: how Version orders and parses, how each comparator
 * method decides, and what UpdateTarget.parse accepts from JSON.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.app_version_checker

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.app_version_checker.UpdateRequiredConditionComparator.Method
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the update check; plain JUnit, no Android needed. */
class UpdateRulesTest {
    private fun v(value: String) = Version(value)
    private fun parse(json: String) = UpdateTarget.parse(JSONObject(json))
    /**
     * Renders a comparator as method and threshold, or null when absent, so several fit in one
     * list.
     */
    private fun UpdateRequiredConditionComparator<Version>?.show() = this?.let { "${it.comparisonMethod} ${it.thresholdValue}" }

    @Test
    fun versionsCompareNumericallyPartByPart() {
        // Parts compare as numbers and missing parts act as zero. So 1.10 beats 1.9, 1.2 equals
        // 1.2.0, and 1.2 is below 1.2.1.
        assertTrue(v("1.10") > v("1.9") && v("2") > v("1.99.99") && v("1.2") < v("1.2.1"))
        assertEquals(v("1.2"), v("1.2.0"))
        // A trailing or doubled dot or a letter makes parse give null. A well-formed string keeps
        // its text as value.
        assertEquals(listOf(null, null, null, null, "10.0.3"),
            listOf("", "1.", "v1", "1..2", "10.0.3").map { Version.parse(it)?.value })
    }

    @Test
    fun comparatorMethodsPutTheCurrentValueOnTheLeft() {
        // Rows follow Method order; columns are the current values 1.9, 2.0 and 2.1 against
        // threshold 2.0.
        val required = Method.values().map { method ->
            listOf("1.9", "2.0", "2.1").map { UpdateRequiredConditionComparator(v("2.0"), method).isRequiredUpdateWithCurrentValue(v(it)) }
        }
        assertEquals(listOf(listOf(true, false, false), listOf(true, true, false), listOf(false, true, false),
            listOf(false, true, true), listOf(false, false, true)), required)
        assertEquals(listOf(Method.LargerOrEquals, null), listOf("LargerOrEquals", "larger").map { Method.parse(it) })
    }

    @Test
    fun parseReadsTypeConditionsAndAttributesOrGivesNull() {
        val force = parse("""{"type": "force", "required_conditions": {"app_version": "1.2",
            "os_version": {"value": "21", "comparison_method": "Larger"}}, "attributes": {"uid": "f", "alert_only_once": true}}""")!!
        // A string app_version means Equals, while the object form names its method. Force
        // attributes are not the optional kind.
        assertEquals(listOf(UpdateTarget.Type.Force, "Equals 1.2", "Larger 21", "f", false),
            listOf(force.type, force.conditions.appVersionComparator.show(), force.conditions.osVersionComparator.show(),
                force.attributes.uid, force.attributes is UpdateTarget.OptionalTargetAttributes))
        assertEquals(listOf(true, false), listOf("""{"alert_only_once": true}""", "{}").map {
            (parse("""{"type": "optional", "required_conditions": {}, "attributes": $it}""")!!.attributes
                as UpdateTarget.OptionalTargetAttributes).isAlertedOnlyOnce
        })
        // A missing type, missing conditions, a wrongly cased type or non-object conditions each
        // make the whole target null.
        assertEquals(listOf(null, null, null, null), listOf("""{"required_conditions": {}}""", """{"type": "force"}""",
            """{"type": "Force", "required_conditions": {}}""", """{"type": "force", "required_conditions": "1.0"}""").map { parse(it) })
        // A condition without a method, or with an unparsable value, leaves that comparator null
        // while the target still parses.
        val unreadable = parse("""{"type": "force", "required_conditions": {"app_version": {"value": "1.0"},
            "os_version": {"value": "v21", "comparison_method": "Lower"}}}""")!!.conditions
        assertEquals(listOf(null, null), listOf(unreadable.appVersionComparator, unreadable.osVersionComparator))
    }
}
