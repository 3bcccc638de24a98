/*
 * Launches TopActivity and checks what start-up leaves behind: the splash closes within five
 * seconds of main-looper time, and the seeded themes and their stamp files are in place. The
 * second test covers the splash when the activity is stopped or recreated mid-splash.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.realm.Realm
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.DBManager
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.entities.ThemeEntity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.top.TopActivity
import com.facebook.FacebookSdk
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The app starts as Android starts it, and the top screen shows. Also the README's start
 * command: it writes target/top-screen.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Test
    fun startShowsTopScreenWithSeededThemesAndStamps() {
        // setup() runs create, start and resume and makes the activity visible, so the splash
        // dialog is already showing afterwards.
        val activity = Robolectric.buildActivity(TopActivity::class.java).setup().get()
        val splash = ShadowDialog.getLatestDialog()
        assertTrue(splash.isShowing)
        // Runs the main-looper tasks queued up to five seconds ahead. The splash must be dismissed
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(splash.isShowing)
        assertTrue(FacebookSdk.isInitialized())
        assertEquals(1, activity.findViewById<AdView>(R.id.adView).loadedAdCount)

        val themes = Realm.getDefaultInstance().where(ThemeEntity::class.java).findAll()
        // Compares each theme's first imagePath segment and its stamp count, in stored order.
        assertEquals(listOf("70s" to 5, "everyday" to 25, "birthday" to 25, "lunch" to 25),
            themes.map { it.imagePath.substringBefore('/') to it.stamps.size })
        // Only the first theme counts as owned at start.
        assertEquals(listOf(true, false, false, false), themes.map { DBManager.hasTheme(it.id) })
        themes.flatMap { it.stamps }.forEach {
            // Each stamp path must name an extracted file under the app's files directory. The
            // path doubles as the failure message.
            assertTrue(it.stampImagePath, File(activity.filesDir, "stamps/${it.stampImagePath}").isFile)
        }

        val buttons = listOf(R.id.pictCreationBtn, R.id.shopBtn).map { activity.findViewById<View>(it) }
        assertTrue(buttons.all { it.isShown })

        // A fixed 720x1280 measure and layout makes the drawn bitmap independent of the emulated
        // screen.
        val decor = activity.window.decorView
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/top-screen.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Top screen: $png")
        println("Texts: " + texts(decor))
    }

    /** The splash still goes away when the user leaves the app, or turns the screen, while it shows. */
    @Test
    fun splashEndsAfterLeavingOrTurningDuringIt() {
        // One activity is paused, has its state saved and is stopped; the other is recreated. Both
        // happen while the splash is still up.
        val left = Robolectric.buildActivity(TopActivity::class.java).setup().pause().saveInstanceState(Bundle()).stop()
        val turned = Robolectric.buildActivity(TopActivity::class.java).setup().recreate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf(null, null), listOf(left, turned).map { it.get().fragmentManager.findFragmentByTag("splash_screen") })
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    /**
     * Collects texts depth-first in child order. Hidden subtrees and non-text leaves add nothing.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
