/*
 * Covers the app's entry flow. The launcher intent resolves to OnBoardingActivity, whose pager
 * holds four pages, and the pref_key_on_boarding flag in Prefs decides whether it shows those
 * pages or forwards straight to MainActivity. Pressing done sets the flag and starts MainActivity;
 * Back steps the pager back one page and leaves only from the first page. TutorialActivity must
 * show an action bar whose Up arrow finishes it.
 */
package com.torvatec.closer.onboarding

import android.widget.Button
import androidx.viewpager.widget.ViewPager
import app.util.Prefs
import com.richiehawtin.closer.R
import com.torvatec.closer.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnBoardingActivityTest {
    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun appStartsIntoOnboardingAndDoneOpensMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(OnBoardingActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(OnBoardingActivity::class.java, launch).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        assertEquals(4, pager.adapter!!.count)
        // Back on page 2 moves the pager to page 1 rather than leaving.
        pager.currentItem = 2
        activity.onBackPressed()
        assertEquals(1, pager.currentItem)

        activity.findViewById<Button>(R.id.bt_done).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Done saves pref_key_on_boarding as true, the value that
        // startAfterOnboardingOpensMainScreen sets by hand to skip the pages.
        assertTrue(Prefs.getBoolean("pref_key_on_boarding", false))
    }

    @Test
    fun startAfterOnboardingOpensMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        // With the flag already set, create() alone is enough: the activity starts MainActivity
        // and finishes during creation.
        Prefs.putBoolean("pref_key_on_boarding", true)
        val activity = Robolectric.buildActivity(OnBoardingActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).create().get()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOnFirstPageLeaves() {
        val activity = Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tutorialUpArrowLeaves() {
        val activity = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        assertTrue(activity.supportActionBar!!.isShowing)
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }
}
