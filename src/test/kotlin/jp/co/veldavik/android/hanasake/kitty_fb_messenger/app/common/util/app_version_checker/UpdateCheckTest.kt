/*
 * Tests the update check TopActivity runs on resume. A local HTTP server serves a JSON config kept
 * in a field and counts its servings, and awaitCheck polls that counter and the main looper until
 * an update dialog shows. The last test calls the condition matching and alert recording directly.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.app_version_checker

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.getIntList
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.top.TopActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.time.Duration

/** The update check on resume, against a config served on 127.0.0.1:8089. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val store = "market://details?id=app"
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Volatile because the server thread reads config and increments served while the test thread
     * changes and polls them.
     */
    @Volatile private var config = ""
    @Volatile private var served = 0
    private var server: HttpServer? = null

    @After
    fun stopServer() { server?.stop(0) }

    /**
     * Holds an iOS target plus an Android target of the given type. The Android target requires
     * app version lower than 1.1, with uid u and alert_only_once. The store URL comes from the
     * Android platform attributes.
     */
    private fun config(type: String) {
        config = """{"platform_attributes": [{"platform": "Android", "attributes": {"store_url": "$store"}}],
            "targets": [{"platform": "iOS", "type": "force", "required_conditions": {"app_version": "1.0.0"}},
            {"platform": "Android", "type": "$type", "attributes": {"uid": "u", "alert_only_once": true},
             "required_conditions": {"app_version": {"value": "1.1", "comparison_method": "Lower"}}}]}"""
    }

    /** Idles the main looper after the config's [count]th serving until an update dialog shows, or [wait] ms pass. */
    private fun awaitCheck(count: Int, wait: Long = 10_000): AlertDialog? {
        // First waits up to 10 s, regardless of wait, for count servings. Then it idles the looper
        // every 20 ms and returns the newest showing AlertDialog.
        val deadline = System.currentTimeMillis() + 10_000
        while (served < count && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val end = System.currentTimeMillis() + wait
        do {
            Thread.sleep(20)
            looper.idle()
            ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing }?.let { return it }
        } while (System.currentTimeMillis() < end)
        return null
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun serve(type: String) {
        config(type)
        // Port 8089 is fixed, so stopServer must free it after each test.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 8089), 0).apply {
            createContext("/app_update_config.json") { ex ->
                val body = config.toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
                // Incremented after the body is written, so awaitCheck moves on only once a full
                // response has gone out.
                served++
            }
            start()
        }
    }

    @Test
    fun forceOpensStoreAndOptionalOnlyOnceIsShownOnce() {
        serve("force")
        val controller = Robolectric.buildActivity(TopActivity::class.java).setup()
        looper.idleFor(Duration.ofSeconds(5))
        val force = awaitCheck(1)!!
        assertEquals(controller.get().getString(R.string.msg_app_update_force), force.message())
        // The force dialog's positive button must open the configured store URL as a VIEW intent.
        force.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse(store), intent.action to intent.data)

        // Swapping the served config and cycling pause and resume triggers a second fetch, which
        // now yields the optional dialog. Its negative button starts nothing.
        config("optional")
        controller.pause().resume()
        val optional = awaitCheck(2)!!
        assertEquals(controller.get().getString(R.string.msg_app_update_notice), optional.message())
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        looper.idle()
        assertNull(shadowOf(controller.get()).nextStartedActivity)

        // A third resume fetches again. The optional target was already alerted once, so no dialog
        // appears within one second.
        controller.pause().resume()
        assertNull(awaitCheck(3, 1000))
    }

    /** The app_version condition is compared with the installed version: 1.1 is not lower than 1.1. */
    @Test
    fun appVersionIsTheInstalledOne() {
        val app = RuntimeEnvironment.getApplication()
        // An installed versionName of 1.1 fails the Lower 1.1 condition. The config is still
        // fetched exactly once.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.1"
        serve("force")
        Robolectric.buildActivity(TopActivity::class.java).setup()
        looper.idleFor(Duration.ofSeconds(5))
        assertNull(awaitCheck(1, 1000))
        assertEquals(1, served)
    }

    /** Either condition side matching is enough; records keep every target once, by hash code. */
    @Test
    fun conditionsMatchOnEitherSideAndRecordsKeepEachTargetOnce() {
        // A plain string compares with Equals, so 2.0 misses 1.0.0. Adding an os_version lower
        // than 99 makes the set match. An empty set matches nothing.
        assertEquals(listOf(false, false, true), listOf("{}", """{"app_version": "2.0"}""",
            """{"app_version": "2.0", "os_version": {"value": "99", "comparison_method": "Lower"}}""")
            .map { UpdateRequiredConditions(JSONObject(it)).isMatched(Version("1.0.0")) })

        val ctx = RuntimeEnvironment.getApplication()
        val checker = AppVersionChecker("")
        val (a, b) = listOf("a", "b").map {
            UpdateTarget.parse(JSONObject("""{"type": "optional", "required_conditions": {},
                "attributes": {"uid": "$it", "alert_only_once": true}}"""))!!
        }
        // Recording a twice stores a and b once each, in first-recorded order, as an int list in
        // preferences named after the checker class.
        listOf(a, b, a).forEach { checker.recordAlertedLogForTarget(ctx, it) }
        assertEquals(listOf(a.hashCode(), b.hashCode()),
            ctx.getSharedPreferences(AppVersionChecker::class.java.name, 0).getIntList("UpdateAlertedRecordsForTargets"))
    }
}
