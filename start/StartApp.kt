package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.richiehawtin.closer.R
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetwork
import stubs.StubServer
import java.io.File
import java.time.Duration

/**
 * The README's start command: runs the app under Robolectric against the stub server, from the
 * manifest's launcher activity through the onboarding pages and Done to the main screen, printing
 * what each screen shows and writing a PNG of it to target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val screens = File("target/screens").apply { mkdirs() }
    private var shot = 0

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun start() {
        println("Stub server: " + StubServer.start())
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val onboarding = open(launch)
        val pager = onboarding.findViewById<ViewPager>(R.id.pager)
        for (page in 0 until pager.adapter!!.count) {
            pager.setCurrentItem(page, false)
            settle(1)
            show(onboarding, "onboarding page ${page + 1}")
        }
        onboarding.findViewById<Button>(R.id.bt_done).performClick()
        val main = open(shadowOf(onboarding).nextStartedActivity)
        // Android tells a new network callback of the network in use; Robolectric's host doesn't.
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        settle(60)
        show(main, "main screen")
    }

    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Lets network answers arrive and the app's timers run, for about [steps] tenths of a second. */
    private fun settle(steps: Int) {
        repeat(steps) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun show(activity: Activity, name: String) {
        println("== ${activity.javaClass.simpleName}: $name")
        val root = activity.window.decorView
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(screens, "%02d-%s.png".format(++shot, name.replace(' ', '-')))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   (picture: ${file.path})")
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank() && view.getGlobalVisibleRect(Rect())) println("   " + view.text.toString().replace('\n', ' '))
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
