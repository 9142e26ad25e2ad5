/*
 * Checks the menu fragment that MainActivity shows in R.id.container after hideContent, under
 * Robolectric. Each row after the first has to start its own screen, and both the first row and
 * the close button have to dismiss the menu. Each switch has to store true under its preference
 * key when clicked and show the stored value when the menu reopens.
 */
package app.core

import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.Switch
import app.util.Prefs
import com.richiehawtin.closer.R
import com.torvatec.closer.MainActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuFragmentTest {
    @After fun tearDown() { stopKoin() }

    private fun MainActivity.menu(): View? {
        // Runs pending main-looper work, such as fragment transactions, before looking up the menu
        // in the container.
        shadowOf(Looper.getMainLooper()).idle()
        return supportFragmentManager.findFragmentById(R.id.container)?.view
    }

    @Test
    fun rowsNavigateCloseReturnsAndSwitchesAreStored() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.hideContent()
        val list = a.menu()!!.findViewById<ListView>(R.id.lv_menu_options)
        assertEquals(6, list.adapter.count)
        val screens = listOf("show_list.ShowListActivity", "upcoming_shows.UpcomingShowsActivity",
            "about.AboutCloserActivity", "about.AboutActivity", "onboarding.TutorialActivity")
        screens.forEachIndexed { i, screen ->
            list.performItemClick(null, i + 1, 0)
            assertEquals("com.torvatec.closer.$screen", shadowOf(a).nextStartedActivity.component!!.className)
        }
        list.performItemClick(null, 0, 0)
        // After the first row is clicked, the container has no fragment view left.
        assertNull(a.menu())

        val keys = mapOf(R.id.sw_track_overlay to "pref_key_track_overlay",
            R.id.sw_mixer_overlay to "pref_key_mixer_overlay",
            R.id.sw_streaming to "pref_key_streaming_data",
            R.id.sw_downloading to "pref_key_downloading_data")
        a.hideContent()
        for ((id, key) in keys) {
            val sw = a.menu()!!.findViewById<Switch>(id)
            assertFalse(sw.isChecked)
            sw.performClick()
            assertTrue(Prefs.getBoolean(key, false))
        }
        a.menu()!!.findViewById<View>(R.id.bt_close).performClick()
        assertNull(a.menu())
        // Writing one key directly checks that reopening the menu reads the stored values rather
        // than keeping the earlier switch states.
        Prefs.putBoolean("pref_key_mixer_overlay", false)
        a.hideContent()
        for ((id, key) in keys) {
            assertEquals(key != "pref_key_mixer_overlay", a.menu()!!.findViewById<Switch>(id).isChecked)
        }
    }
}
