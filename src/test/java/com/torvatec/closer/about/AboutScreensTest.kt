/*
 * Checks the about screens by clicking their views under Robolectric and reading the intents they
 * start. It covers a link inside spanned text, a row of store and social buttons whose URLs come
 * from their view tags, a partner splash that covers the screen until tapped or backed out of, and
 * Up navigation from AboutCloserActivity. assertOpens reads the next started activity and expects
 * an ACTION_VIEW whose data is the given URL. assertUpGoesTo puts a proxy in place of the
 * platform's activity client while it clicks Home, and clears it again in a finally block.
 */
package com.torvatec.closer.about

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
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
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class AboutScreensTest {
    @After
    fun tearDown() {
        stopKoin()
    }

    private fun about() = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    /**
     * nextStartedActivity also removes the intent from the queue, so successive calls in a loop
     * each see the next button's intent.
     */
    private fun assertOpens(activity: Activity, url: Any?) =
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(url, it.dataString)
        }

    @Test
    fun underlinedPartnerTextOpensPartnerUrl() {
        val activity = about()
        val body = activity.findViewById<TextView>(R.id.tv_body_2)
        val text = body.text as Spanned
        // single() fails unless the text holds exactly one ClickableSpan; onClick is called
        // directly, as a tap on the span would.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(body)
        assertOpens(activity, activity.getString(R.string.about_url_2))
    }

    @Test
    fun eachStoreAndSocialButtonOpensItsTagUrl() {
        val activity = about()
        for (id in listOf(R.id.bt_amazonmusic, R.id.bt_applemusic, R.id.bt_bandcamp, R.id.bt_beatport,
                R.id.bt_deezer, R.id.bt_facebook, R.id.bt_instagram, R.id.bt_itunes, R.id.bt_pandora,
                R.id.bt_soundcloud, R.id.bt_spotify, R.id.bt_tidal, R.id.bt_twitter, R.id.bt_youtubemusic)) {
            val button = activity.findViewById<View>(id)
            button.performClick()
            // Each button's tag holds the URL it must open, so the test needs no list of URLs.
            assertOpens(activity, button.tag)
        }
    }

    @Test
    fun partnerButtonShowsSplashAndTapOrBackHidesIt() {
        val activity = about()
        val splash = activity.findViewById<View>(R.id.telekom_splash)
        // The first Back hides an open splash without finishing the activity; only a second Back,
        // with the splash gone, finishes it.
        activity.findViewById<View>(R.id.bt_telekom).performClick()
        assertEquals(View.VISIBLE, splash.visibility)
        splash.performClick()
        assertEquals(View.GONE, splash.visibility)
        activity.findViewById<View>(R.id.bt_telekom).performClick()
        activity.onBackPressed()
        assertEquals(View.GONE, splash.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aboutCloserButtonOpensPartnerUrlAndUpGoesToParent() {
        val activity = Robolectric.buildActivity(AboutCloserActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.bt_t_mobile).performClick()
        assertOpens(activity, activity.getString(R.string.about_url_2))
        assertUpGoesTo(activity, MainActivity::class.java)
    }
}

/**
 * Robolectric has no system side for Up: a stand-in activity client answers shouldUpRecreateTask
 * and records navigateUpTo. Checks Up reaches [parent] in this task and through a new back stack.
 */
fun assertUpGoesTo(activity: Activity, parent: Class<*>) {
    // The proxy reads recreate at call time, so flipping it between clicks changes the path Up
    // takes.
    var recreate = false
    val upIntents = mutableListOf<Intent>()
    val itf = Class.forName("android.app.IActivityClientController")
    // Dynamic proxy over the hidden IActivityClientController interface. It records the intent
    // argument (index 1) of each navigateUpTo call and answers shouldUpRecreateTask with recreate.
    // Any other method returns false if its return type is primitive boolean, and null otherwise.
    val client = Proxy.newProxyInstance(itf.classLoader, arrayOf(itf)) { _, m, args ->
        when (m.name) {
            "navigateUpTo" -> upIntents.add(args[1] as Intent)
            "shouldUpRecreateTask" -> recreate
            else -> if (m.returnType == Boolean::class.javaPrimitiveType) false else null
        }
    }
    // ActivityClient keeps its controller behind the static INTERFACE_SINGLETON. Setting that
    // singleton's mKnownInstance by reflection makes the activity talk to the proxy, which depends
    // on these hidden field names in the Android version Robolectric runs.
    val singleton = Class.forName("android.app.ActivityClient").getDeclaredField("INTERFACE_SINGLETON")
        .apply { isAccessible = true }.get(null)
    val known = singleton.javaClass.getDeclaredField("mKnownInstance").apply { isAccessible = true }
    known.set(singleton, client)
    try {
        shadowOf(activity).clickMenuItem(android.R.id.home)
        // Without recreate, Up goes through navigateUpTo with exactly one intent for the parent,
        // and that intent carries FLAG_ACTIVITY_CLEAR_TOP.
        assertEquals(parent.name, upIntents.single().component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, upIntents[0].flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // With recreate true, Up builds a new back stack instead, which Robolectric records as a
        // started activity for the parent.
        recreate = true
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertEquals(parent.name, shadowOf(activity).nextStartedActivity.component!!.className)
    } finally {
        // Reset in finally so a failing assertion does not leave the proxy in place.
        known.set(singleton, null)
    }
}
