package scratch7

import android.content.Intent
import androidx.core.app.NavUtils
import com.torvatec.closer.about.AboutCloserActivity
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Scratch7Test {
    @After fun tearDown() { stopKoin() }
    @Test fun probe() {
        val a = Robolectric.buildActivity(AboutCloserActivity::class.java).setup().get()
        val up = NavUtils.getParentActivityIntent(a)!!
        println("SCRATCH up=$up")
        println("SCRATCH recreate=" + a.shouldUpRecreateTask(up))
        println("SCRATCH nav=" + a.navigateUpTo(up) + " finishing=" + a.isFinishing)
        val cls = Class.forName("android.app.ActivityClient")
        val f = cls.getDeclaredField("INTERFACE_SINGLETON"); f.isAccessible = true
        val s = f.get(null)
        val k = s.javaClass.getDeclaredField("mKnownInstance"); k.isAccessible = true
        println("SCRATCH known=" + k.get(s))
        val g = Class.forName("android.util.Singleton").getDeclaredMethod("get")
        println("SCRATCH get=" + g.invoke(s))
    }
}
