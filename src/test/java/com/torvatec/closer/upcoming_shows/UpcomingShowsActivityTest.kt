/*
 * Checks the upcoming-shows list against StubServer with the helpers from the show list test.
 * Three rows appear with title, date, location and live-stream label, and tapping one row gives it
 * the accent background while the others keep the primary colour. A 500 on the upcoming request
 * must put the general error text somewhere in the window.
 */
package com.torvatec.closer.upcoming_shows

import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.richiehawtin.closer.R
import com.torvatec.closer.show_list.prepare
import com.torvatec.closer.show_list.texts
import com.torvatec.closer.show_list.waitFor
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpcomingShowsActivityTest {
    @Before fun setUp() = prepare()
    @After fun tearDown() { stopKoin() }

    @Test
    fun rowsShowAndATapHighlightsOneRow() {
        val a = Robolectric.buildActivity(UpcomingShowsActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.rv_upcoming_shows)
        waitFor { list.childCount == 3 }
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        // The cast assumes every row background is a ColorDrawable; the highlight is read as its
        // colour int.
        fun color(i: Int) = (row(i).background as ColorDrawable).color
        assertEquals(listOf("Winter Session", "Fri, 18 Dec 2026", "Berlin", "Livestreamed"), row(0).texts())
        assertEquals("Not livestreamed", row(2).findViewById<TextView>(R.id.tv_is_livestreamed).text.toString())
        row(1).performClick()
        // The highlight is polled rather than read at once, then all three rows are checked so
        // only row 1 carries the accent.
        waitFor { color(1) == a.getColor(R.color.colorAccent) }
        assertEquals(listOf(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimary).map { a.getColor(it) },
            (0..2).map { color(it) })
    }

    @Test
    fun loadErrorIsShown() {
        stubs.StubServer.fail("upcoming", 500)
        val a = Robolectric.buildActivity(UpcomingShowsActivity::class.java).setup().get()
        waitFor { a.window.decorView.texts().contains("Something went wrong. Please try again.") }
    }
}
