/*
 * Tests the archive list screen against StubServer and the files it writes to storage. The
 * top-level helpers are also imported by the upcoming-shows test: prepare starts the server on
 * empty tables, waitFor polls with looper time, and texts collects every TextView string under a
 * view. Each ShowListActivityTest sets ConnectivityState to WIFI, starts the activity and waits
 * for three rows. It then drives the rows by click or a synthetic swipe and checks button
 * visibility, the files under each show's directory, notifications and the messages shown. Whether
 * a download may start depends on the connection type and the pref_key_downloading_data switch.
 */
package com.torvatec.closer.show_list

import android.app.NotificationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.ConnectionType
import app.core.ConnectivityState
import app.showlist.DownloadService
import app.util.Prefs
import com.richiehawtin.closer.R
import com.torvatec.closer.data.db.CloserDatabase
import com.torvatec.closer.ui.ProgressImageView
import com.torvatec.closer.video.OfflineVideoActivity
import common.android.util.storage.MediaStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File
import java.time.Duration

/** Starts the stub server on empty tables. */
fun prepare() {
    StubServer.start()
    // Clearing runs on the IO dispatcher and blocks until done, so the first load in a test finds
    // an empty store and goes to the API.
    runBlocking(Dispatchers.IO) { CloserDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAllTables() }
}

/**
 * Runs up to 150 rounds of 20 ms looper time plus a 20 ms real sleep, about 3 s of each. fail
 * throws AssertionError if check never holds.
 */
fun waitFor(check: () -> Boolean) {
    repeat(150) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (check()) return
        Thread.sleep(20)
    }
    fail("timed out")
}

/**
 * Walks the children depth first in order, so texts come out in layout order. Button extends
 * TextView, so button labels are included, and views that are not TextViews add nothing.
 */
fun View.texts(): List<String> = if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() }
    else listOfNotNull((this as? TextView)?.text?.toString())

@RunWith(RobolectricTestRunner::class)
class ShowListActivityTest {
    private lateinit var a: ShowListActivity

    // WIFI is set before each start so downloads are allowed unless a test changes it.
    @Before fun setUp() { prepare(); ConnectivityState.state = ConnectionType.WIFI }
    @After fun tearDown() { stopKoin() }

    private fun start(): ShowListActivity {
        a = Robolectric.buildActivity(ShowListActivity::class.java).setup().get()
        waitFor { rows().childCount == 3 }
        return a
    }
    private fun rows() = a.findViewById<RecyclerView>(R.id.rv_video_list)
    private fun row(i: Int) = rows().findViewHolderForAdapterPosition(i)!!.itemView
    private fun shown(i: Int, id: Int) = row(i).findViewById<View>(id).isShown
    private fun click(i: Int, id: Int) = row(i).findViewById<View>(id).performClick()
    // The directory for a show's files under the download location DownloadService reports; tests
    // write files into it or check that it is gone.
    private fun showDir(title: String) = MediaStorage.getShowDir(DownloadService.getStoredDownloads(RuntimeEnvironment.getApplication()), title)
    private fun message(text: String) = waitFor { a.window.decorView.texts().contains(text) }
    // The touch goes down at x 300, then MOVE and UP both land at 150 because n is capped at 1.
    // That makes a 150 px leftward drag at y 10 across the row.
    private fun swipe(i: Int) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
        .forEachIndexed { n, action -> row(i).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 300f - 150 * n.coerceAtMost(1), 10f, 0)) }

    @Test
    fun rowsShowShowsWithStatusFromStoredFiles() {
        // Five files for the second show are written before the list loads, which is why row 1
        // shows play instead of download.
        listOf("top-1ch", "middle-1ch", "bottom-1ch", "master-2ch", "quad-4ch").forEach {
            File(showDir("Closer Session Two"), "show2-$it.wav").apply { parentFile!!.mkdirs(); writeText("x") }
        }
        start()
        assertEquals(listOf("Closer Session One", "Sat, 14 Mar 2026, 23:00", "Berlin"),
            listOf(R.id.tv_title, R.id.tv_date, R.id.tv_location).map { row(0).findViewById<TextView>(it).text.toString() })
        waitFor { row(0).findViewById<ProgressImageView>(R.id.iv_preview).drawable != null }
        assertTrue(shown(0, R.id.bt_download) && !shown(0, R.id.bt_play))
        assertTrue(shown(1, R.id.bt_play) && !shown(1, R.id.bt_download))
        assertFalse(shown(2, R.id.bt_play) || shown(2, R.id.bt_download) || shown(2, R.id.tv_title))
        // A downloaded show is not downloaded again.
        click(1, R.id.bt_download)
        // The sleep gives any download that might start time to overwrite the file; content still
        // equal to "x" shows none did.
        Thread.sleep(300)
        assertEquals("x", File(showDir("Closer Session Two"), "show2-top-1ch.wav").readText())
    }

    @Test
    fun loadErrorsAreShown() {
        StubServer.fail("archive", 500)
        val first = Robolectric.buildActivity(ShowListActivity::class.java).setup()
        a = first.get()
        message("Something went wrong. Please try again.")
        first.destroy()
        // ConnectivityState is set before the second activity starts, and that activity must show
        // the no-connection message.
        ConnectivityState.state = ConnectionType.NO_CONNECTION
        a = Robolectric.buildActivity(ShowListActivity::class.java).setup().get()
        message("No internet connection")
    }

    @Test
    fun downloadStoresFilesThenPlaysNotifiesAndSwipeDeletes() {
        start()
        click(0, R.id.bt_download)
        waitFor { shown(0, R.id.bt_play) }
        // A finished download shows the preview at 100% and leaves five files in the show's
        // directory, the same count the first test writes by hand.
        assertEquals(100f, row(0).findViewById<ProgressImageView>(R.id.iv_preview).percentage)
        assertEquals(5, showDir("Closer Session One").list()!!.size)
        // Exactly one notification, on show_download_channel_id and titled with the show's name,
        // follows the download.
        val notes = shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("show_download_channel_id", notes.single().channelId)
        assertEquals("Closer Session One", notes.single().extras.getCharSequence("android.title"))
        click(0, R.id.bt_play)
        assertEquals(OfflineVideoActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertFalse(shown(0, R.id.bt_delete))
        // Before the swipe the delete button is hidden. After it, a downloaded row labels the
        // button Delete, and clicking it removes the show's directory and brings back the download
        // button.
        swipe(0)
        assertEquals("Delete", row(0).findViewById<TextView>(R.id.bt_delete).text)
        assertTrue(shown(0, R.id.bt_delete))
        click(0, R.id.bt_delete)
        waitFor { shown(0, R.id.bt_download) }
        assertFalse(showDir("Closer Session One").exists())
    }

    @Test
    fun cancelWhileDownloadingRemovesFiles() {
        start()
        click(0, R.id.bt_download)
        // Waits for the download container to hide during the download; by then the preview must
        // read 5 percent or more.
        waitFor { !shown(0, R.id.container_download) }
        assertTrue(row(0).findViewById<ProgressImageView>(R.id.iv_preview).percentage >= 5f)
        swipe(0)
        // While a download runs, the swiped row labels the button Cancel instead of Delete.
        assertEquals("Cancel", row(0).findViewById<TextView>(R.id.bt_delete).text)
        click(0, R.id.bt_delete)
        // A real sleep gives the download work time to stop before the looper is polled. Cancel
        // must leave no files and no notification.
        Thread.sleep(700)
        waitFor { shown(0, R.id.bt_download) }
        assertFalse(showDir("Closer Session One").exists())
        assertTrue(shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun noConnectionRefusesDownload() {
        start()
        // Set after the list has loaded, so only the download click sees no connection.
        ConnectivityState.state = ConnectionType.NO_CONNECTION
        click(0, R.id.bt_download)
        message("No internet connection")
        assertFalse(showDir("Closer Session One").exists())
    }

    @Test
    fun mobileDataRefusedUnlessSwitchedOn() {
        start()
        // On LTE the download is refused until pref_key_downloading_data is true. The pref is read
        // at click time, so the second click downloads without a restart.
        ConnectivityState.state = ConnectionType.LTE
        click(0, R.id.bt_download)
        message("Not on Wi-Fi: allow mobile data in the menu to download")
        assertFalse(showDir("Closer Session One").exists())
        Prefs.putBoolean("pref_key_downloading_data", true)
        click(0, R.id.bt_download)
        waitFor { shown(0, R.id.bt_play) }
    }
}
