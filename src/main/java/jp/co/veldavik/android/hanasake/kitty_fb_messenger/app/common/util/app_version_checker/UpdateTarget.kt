/*
 * Turns one JSON update-target entry into an UpdateTarget holding its type, its required
 * conditions and its attributes, and answers through isMatched whether a given app version meets
 * those conditions by delegating to UpdateRequiredConditions. parse reads "type" and
 * "required_conditions" first and returns null if either is absent. It then builds attributes
 * whose kind depends on the type: plain TargetAttributes for force, and OptionalTargetAttributes
 * carrying the once-only alert flag for optional. Hash codes combine the type id, conditions and
 * attributes by xor.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.app_version_checker

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.boolean
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.obj
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.string
import org.json.JSONObject

/**
 * アップデート対象情報
 */
class UpdateTarget(
    val type: Type,
    val conditions: UpdateRequiredConditions,
    val attributes: TargetAttributes
) {

    companion object {
        /**
         * JSONオブジェクト情報を解析し、UpdateTargetに変換
         * @param json JSONオブジェクト
         * @return 変換結果。失敗時はnull
         */
        fun parse(json: JSONObject): UpdateTarget? {

            /** アップデートタイプ */
            val type = json.string("type")

            /** アップデート条件 */
            val conditions = json.obj("required_conditions")?.let {
                // The conditions object is built only when a "required_conditions" object is
                // present; parsing its contents is left to UpdateRequiredConditions.
                UpdateRequiredConditions(it)
            }

            // Type and conditions are both required, so a missing one rejects the whole entry
            // rather than building a partial target.
            if (type == null || conditions == null) {
                return null
            }

            /** UID(任意) */
            val uid = json.obj("attributes")?.string("uid")

            // The type id must match exactly, so "force" and "optional" are the only accepted
            // values; any other value, such as "Force" or "soft", ends in null.
            return if (Type.Force.id == type) {
                UpdateTarget(
                    type = Type.Force,
                    conditions = conditions,
                    attributes = TargetAttributes(uid = uid)
                )
            } else if (Type.Optional.id == type) {
                // For optional targets, alert_only_once is read from the same attributes object
                // and defaults to false when that object or key is absent.
                UpdateTarget(
                    type = Type.Optional,
                    conditions = conditions,
                    attributes = OptionalTargetAttributes(
                        uid = uid,
                        isAlertedOnlyOnce = json.obj("attributes")?.boolean("alert_only_once") ?: false
                    )
                )
            } else {
                null
            }
        }
    }

    /** アップデートタイプ */
    enum class Type(val id: String) {
        Force("force"), Optional("optional")
    }

    /**
     * アップデート条件を確認し、バージョンアップを促すかどうか
     */
    fun isMatched(appVersion: Version) = conditions.isMatched(appVersion)

    /**
     * UpdateTarget識別子
     */
    override fun hashCode(): Int = type.id.hashCode() xor conditions.hashCode() xor attributes.hashCode()

    /**
     * 等値判定
     */
    override fun equals(other: Any?): Boolean = hashCode() == other?.hashCode()

    /**
     * アップデート対象属性
     */
    open class TargetAttributes(val uid: String? = null) {
        /**
         * TargetAttributes識別子
         */
        override fun hashCode(): Int = uid.hashCode()

        /**
         * 等値判定
         */
        override fun equals(other: Any?): Boolean = hashCode() == other?.hashCode()
    }

    /**
     * オプションアップデート対象属性
     */
    class OptionalTargetAttributes(uid: String? = null, val isAlertedOnlyOnce: Boolean = false): TargetAttributes(uid) {

        /**
         * OptionalTargetAttributes識別子
         */
        override fun hashCode(): Int = super.hashCode() xor isAlertedOnlyOnce.hashCode()

        /**
         * 等値判定
         */
        override fun equals(other: Any?): Boolean = hashCode() == other?.hashCode()
    }
}
