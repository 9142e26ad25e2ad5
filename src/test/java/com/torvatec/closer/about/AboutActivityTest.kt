package com.torvatec.closer.about

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.richiehawtin.closer.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    @After
    fun tearDown() {
        stopKoin()
    }

    private fun about() = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    @Test
    fun underlinedPartnerTextOpensPartnerUrl() {
        val activity = about()
        val body = activity.findViewById<TextView>(R.id.tv_body_2)
        val text = body.text as Spanned
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals("our partner", text.substring(text.getSpanStart(link), text.getSpanEnd(link)))
        link.onClick(body)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(activity.getString(R.string.about_url_2), opened.dataString)
    }

    @Test
    fun eachStoreAndSocialButtonOpensItsTagUrl() {
        val activity = about()
        val ids = listOf(R.id.bt_amazonmusic, R.id.bt_applemusic, R.id.bt_bandcamp, R.id.bt_beatport,
            R.id.bt_deezer, R.id.bt_facebook, R.id.bt_instagram, R.id.bt_itunes, R.id.bt_pandora,
            R.id.bt_soundcloud, R.id.bt_spotify, R.id.bt_tidal, R.id.bt_twitter, R.id.bt_youtubemusic)
        val urls = ids.map { id ->
            val button = activity.findViewById<View>(id)
            button.performClick()
            assertEquals(button.tag, shadowOf(activity).nextStartedActivity.dataString)
            button.tag
        }
        assertEquals(ids.size, urls.toSet().size)
    }

    @Test
    fun partnerButtonShowsSplashAndTapOrBackHidesIt() {
        val activity = about()
        val splash = activity.findViewById<View>(R.id.telekom_splash)
        assertEquals(View.GONE, splash.visibility)
        activity.findViewById<View>(R.id.bt_telekom).performClick()
        assertEquals(View.VISIBLE, splash.visibility)
        splash.performClick()
        assertEquals(View.GONE, splash.visibility)

        activity.findViewById<View>(R.id.bt_telekom).performClick()
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertEquals(View.GONE, splash.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
