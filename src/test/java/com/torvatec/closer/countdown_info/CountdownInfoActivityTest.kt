/*
 * Starts CountdownInfoActivity, advances 600 ms of main looper time, then reads the title, the
 * info text and the countdown. The countdown is laid out one token per line: hours value and
 * label, minutes value and label, seconds value and label. Two more seconds of looper time must
 * change the seconds value at index 4, and the progress bar must read 2 * 100 / 24, about 8.33
 * percent.
 */
package com.torvatec.closer.countdown_info

import android.os.Looper
import android.widget.TextView
import com.richiehawtin.closer.R
import com.torvatec.closer.ui.ProgressImageView
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CountdownInfoActivityTest {
    @After fun tearDown() { stopKoin() }

    @Test
    fun showsTitleInfoAndTicksDownTheCountdown() {
        val a = Robolectric.buildActivity(CountdownInfoActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(600))
        assertEquals("Sonar Reykjavik 2019", a.findViewById<TextView>(R.id.tv_show_title).text.toString())
        assertTrue(a.findViewById<TextView>(R.id.tv_info).text.startsWith("Some dummy long text"))
        val countdown = a.findViewById<TextView>(R.id.tv_countdown)
        val first = countdown.text.toString().split("\n")
        assertEquals(listOf("2", "hours", "59", "minutes"), first.take(4))
        assertEquals("seconds", first[5])
        assertEquals(2 * 100f / 24, a.findViewById<ProgressImageView>(R.id.countdown_bar).percentage)
        looper.idleFor(Duration.ofMillis(2000))
        assertNotEquals(first[4], countdown.text.toString().split("\n")[4])
        assertNotNull(a.supportActionBar)
    }
}
