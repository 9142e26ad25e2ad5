/*
 * Drives MainActivity end to end under Robolectric. start() builds it from createIntent(..., true)
 * and runs setup; network() reaches the ConnectivityManager callbacks it registered, and tests
 * fire onAvailable or onLost on them to move ConnectivityState. Time moves only when idle()
 * advances the main looper clock, so loader fades, snackbar timeouts and countdown ticks appear
 * only after the matching idleFor. waitFor combines real sleeps with looper time for work that
 * finishes off the main thread, such as network responses. The tests check the live card, the
 * countdown, the offline snackbar and which activity each button starts.
 */
package com.torvatec.closer

import android.Manifest
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.core.ConnectionType
import app.core.ConnectivityState
import app.core.LiveStage
import com.androidadvance.topsnackbar.TSnackbar
import com.richiehawtin.closer.R
import com.torvatec.closer.data.LiveShow
import com.torvatec.closer.ui.ProgressImageView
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
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun setUp() {
        StubServer.start()
    }
    @After fun tearDown() { stopKoin() }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
        MainActivity.createIntent(RuntimeEnvironment.getApplication(), true)).setup().get()

    /**
     * These are the callbacks the activity registered with ConnectivityManager; calling them
     * reports a network change to the activity as the system would.
     */
    private fun MainActivity.network() = shadowOf(getSystemService(ConnectivityManager::class.java)).networkCallbacks

    /**
     * Advances the main looper clock by ms and runs delayed posts that fall due, with no real
     * waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls for up to 15 seconds of real time, sleeping 20 ms and advancing the looper 50 ms each
     * round. The final assertTrue fails the test if cond never held.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!cond() && System.currentTimeMillis() < end) { Thread.sleep(20); idle(50) }
        assertTrue(cond())
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun liveShowLoadsToLiveCardAndLoaderHides() {
        val a = start()
        assertTrue(a.shown(R.id.view_loader))
        // requestNetwork needs this permission on a device.
        assertTrue(a.packageManager.getPackageInfo(a.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions!!.contains(Manifest.permission.CHANGE_NETWORK_STATE))
        // Firing onAvailable on every registered callback is what moves ConnectivityState to LTE
        // here, as the next line checks.
        a.network().forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        assertEquals(ConnectionType.LTE, ConnectivityState.state)
        // Two seconds of looper time let the loader run to 100% before the test polls for it to
        // hide.
        idle(2000)
        waitFor { !a.shown(R.id.view_loader) }
        // The progress text and bar keep their final 100% values after the loader is hidden.
        assertEquals("Loading 100%", a.text(R.id.tv_loader_progress))
        assertEquals(100f, a.findViewById<ProgressImageView>(R.id.iv_progress).percentage)
        assertTrue(a.shown(R.id.view_live_now))
        assertFalse(a.shown(R.id.view_countdown))
        assertEquals("Closer Live", a.text(R.id.tv_live_title))
        assertTrue(a.text(R.id.tv_live_date).isNotBlank())
        assertEquals("Live from the studio", a.text(R.id.tv_live_location))
        assertNotNull(a.findViewById<ImageView>(R.id.iv_live).drawable)
    }

    @Test
    fun failedLiveShowsNothingThenCountdownTicks() {
        // The live request fails, so once loading ends neither the live card nor the countdown is
        // shown.
        StubServer.fail("live", 500)
        val a = start()
        a.network().forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        idle(2000)
        waitFor { !a.shown(R.id.view_loader) }
        assertFalse(a.shown(R.id.view_live_now) || a.shown(R.id.view_countdown))

        // Sets the stage directly with no show. 1.6 s of looper time lets the countdown view
        // appear and fill in its title and time.
        a.presenter.onStageChanged(LiveStage.UPCOMING_LIVE, null)
        idle(1600)
        assertTrue(a.shown(R.id.view_countdown))
        assertEquals("Sonar Reykjavik 2019", a.text(R.id.tv_show_title))
        assertEquals("Live in 2h 59m", a.text(R.id.tv_countdown))
        // The expected value is 2 * 100 / 24, about 8.33 percent.
        assertEquals(2 * 100f / 24, a.findViewById<ProgressImageView>(R.id.countdown_bar).percentage)
    }

    /**
     * Takes the last child of the content frame as the snackbar; the cast throws if that child is
     * anything else.
     */
    private fun MainActivity.snackbar(): TSnackbar.SnackbarLayout {
        val content = findViewById<FrameLayout>(android.R.id.content)
        return content.getChildAt(content.childCount - 1) as TSnackbar.SnackbarLayout
    }

    @Test
    fun offlineShowsNoConnectionSnackbarThatHides() {
        val a = start()
        // onLost sets NO_CONNECTION. After 3.3 s the no-connection snackbar is up and the loader
        // has finished at 100%; 3 s later the snackbar has left its parent.
        a.network().forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        assertEquals(ConnectionType.NO_CONNECTION, ConnectivityState.state)
        idle(3300)
        val bar = a.snackbar()
        assertEquals(a.getString(R.string.error_no_connection), bar.messageView.text.toString())
        assertFalse(a.shown(R.id.view_loader))
        assertEquals("Loading 100%", a.text(R.id.tv_loader_progress))
        idle(3000)
        assertNull(bar.parent)
    }

    @Test
    fun buttonsOpenTheirScreens() {
        val a = start()
        val show = LiveShow("Live", 1L, "", null, null, "m", null, null, null, null)
        a.presenter.currentShow = show
        // In the UPCOMING_LIVE_NO_COUNTDOWN stage, a click on the live card starts nothing.
        a.presenter.stage = LiveStage.UPCOMING_LIVE_NO_COUNTDOWN
        a.findViewById<View>(R.id.view_live_now).performClick()
        assertNull(shadowOf(a).nextStartedActivity)
        a.presenter.stage = LiveStage.NOW_LIVE
        // On mobile data with the streaming switch off, the live card opens nothing and says why.
        a.network().forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        a.findViewById<View>(R.id.view_live_now).performClick()
        assertNull(shadowOf(a).nextStartedActivity)
        // The snackbar appears after 300 ms of looper time.
        idle(300)
        assertEquals(a.getString(R.string.error_no_wifi_streaming), a.snackbar().messageView.text.toString())
        // The active network is set to connected Wi-Fi before a second onAvailable, so the next
        // live card click may start streaming.
        shadowOf(a.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        a.network().forEach { it.onAvailable(ShadowNetwork.newInstance(2)) }
        val clicks = mapOf(R.id.view_live_now to "video.StreamingVideoActivity",
            R.id.bt_about to "about.AboutCloserActivity",
            R.id.bt_info to "countdown_info.CountdownInfoActivity",
            R.id.bt_closer to "show_list.ShowListActivity")
        // nextStartedActivity removes the oldest recorded start, so each click is matched to its
        // own screen in turn.
        for ((id, screen) in clicks) {
            a.findViewById<View>(id).performClick()
            assertEquals("com.torvatec.closer.$screen", shadowOf(a).nextStartedActivity.component!!.className)
        }
        // The menu item shows a fragment in R.id.container; 10 ms of looper time lets the fragment
        // transaction commit.
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_menu))
        idle(10)
        assertNotNull(a.supportFragmentManager.findFragmentById(R.id.container))
    }
}
