package com.torvatec.closer.about

import android.content.Intent
import android.view.View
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutCloserActivityTest {
    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun buttonOpensPartnerUrlAndUpGoesToParent() {
        val activity = Robolectric.buildActivity(AboutCloserActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.bt_t_mobile).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(activity.getString(R.string.about_url_2), opened.dataString)
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        assertUpGoesTo(activity, MainActivity::class.java)
    }
}
