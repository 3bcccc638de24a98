package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.app_version_checker

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.support.v7.app.AlertDialog
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.getIntList
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.obj
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.objList
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.putIntList
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.string
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.showInfo
import org.json.JSONObject

/**
 * Check for updates from configuration data.
 *
 * - Configuration data must be prepared for each platform you targeted.
 */
class AppVersionChecker(
    /**
     * Location of configuration file of the targets.
     */
    private val configDataUrl: String
) {

    companion object {
        /**
         * A name of the platform which compared with `platform` attribute of the `platform_attributes` attribute in the configuration data.
         */
        private val PLATFORM_NAME = "Android"

        /**
         * Holds the hash codes of optional targets whose only-once dialog has already been shown.
         */
        private val PREF_KEY_ALERTED_RECORDS = "UpdateAlertedRecordsForTargets"
    }

    /**
     * Made on the first check and kept for the later ones, so its threads are started once.
     */
    private var requestQueue: RequestQueue? = null

    fun checkForUpdates(ctx: Context) {
        // The error listener is null, so a failed request or an unreadable response shows nothing
        // and the check is simply skipped.
        (requestQueue ?: Volley.newRequestQueue(ctx).also { requestQueue = it })
            .add(
                JsonObjectRequest(Request.Method.GET, configDataUrl,
                    Response.Listener { response -> checkForUpdateFromConfiguration(ctx, response) },
                    null)
            )
    }

    /**
     * The preferences file is named after this class and is private to the app.
     */
    private fun pref(ctx: Context): SharedPreferences = ctx.getSharedPreferences(javaClass.name, Context.MODE_PRIVATE)

    /**
     * Check for the updates.
     */
    private fun checkForUpdateFromConfiguration(ctx: Context, config: JSONObject) {
        // Find update url for this platform.
        val storeUri =
            config.objList("platform_attributes")
                ?.firstOrNull { it.string("platform") == PLATFORM_NAME }
                ?.obj("attributes")
                ?.string("store_url")
                ?.let { Uri.parse(it) }
                ?: return

        // Get optimal update target, compared with the installed version.
        val appVersion = Version(ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName)
        val matchedTarget = config
            .objList("targets")
            ?.filter { it.string("platform") == PLATFORM_NAME }
            ?.map { UpdateTarget.parse(it) }
            ?.firstOrNull { it?.isMatched(appVersion) ?: false }
            ?: return

        when (matchedTarget.type) {
            // A forced update keeps no record, so this dialog appears on every check that matches
            // the target.
            UpdateTarget.Type.Force -> AlertDialog.Builder(ctx).showInfo(
                R.string.msg_app_update_force,
                false,
                { openPlayStore(ctx, storeUri) }
            )
            UpdateTarget.Type.Optional -> {
                val alertedOnlyOnce =
                    (matchedTarget.attributes as? UpdateTarget.OptionalTargetAttributes)?.isAlertedOnlyOnce ?: false

                // Do not show the dialog if the target is optional and has "AlertedOnlyOnce" flag,
                // and app has been alerted.
                if (alertedOnlyOnce && isAlreadyAlertedForTarget(ctx, matchedTarget)) {
                    // Nothing is shown, and nothing is recorded again.
                    return
                }

                // The record is written on Update, on Cancel and on back or outside-touch
                // dismissal, so any way of closing an only-once dialog keeps it from showing
                // again.
                val recordAlertedLogIfNeeded = { ->
                    if (alertedOnlyOnce) {
                        recordAlertedLogForTarget(ctx, matchedTarget)
                    }
                }

                val builder = AlertDialog.Builder(ctx)
                builder.setTitle(R.string.info)
                    .setMessage(R.string.msg_app_update_notice)
                    .setCancelable(true)
                    .setPositiveButton(R.string.update, { _, _ ->
                        recordAlertedLogIfNeeded()
                        openPlayStore(ctx, storeUri)
                    })
                    .setNegativeButton(R.string.cancel, { _, _ ->
                        recordAlertedLogIfNeeded()
                        Unit
                    })
                    .setOnCancelListener { recordAlertedLogIfNeeded() }
                    .show()
            }
        }
    }

    /**
     * Returns true if the given target has already been alerted by this class.
     */
    private fun isAlreadyAlertedForTarget(ctx: Context, target: UpdateTarget): Boolean {
        // A target counts as alerted when its hashCode is in the stored list, so targets with
        // equal hash codes share one record.
        return pref(ctx).getIntList(PREF_KEY_ALERTED_RECORDS)?.contains(target.hashCode()) ?: false
    }

    /**
     * Record alerted log for the given target.
     */
    internal fun recordAlertedLogForTarget(ctx: Context, target: UpdateTarget) {
        val recordedList = pref(ctx).getIntList(PREF_KEY_ALERTED_RECORDS)
        if (recordedList != null) {
            if (!recordedList.contains(target.hashCode())) {
                // Going through a set drops any duplicate codes before the list is written back.
                val updatedList = recordedList.toMutableSet()
                updatedList.add(target.hashCode())

                pref(ctx).edit().putIntList(PREF_KEY_ALERTED_RECORDS, updatedList.toList()).commit()
            }
        } else {
            // No list is stored yet, so the record starts with this target alone.
            pref(ctx).edit().putIntList(PREF_KEY_ALERTED_RECORDS, listOf(target.hashCode())).commit()
        }
    }

    private fun openPlayStore(ctx: Context, storeUri: Uri) {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, storeUri))
    }
}
