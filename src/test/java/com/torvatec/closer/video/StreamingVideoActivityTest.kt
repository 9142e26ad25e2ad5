/*
 * Starts StreamingVideoActivity from a live show, a stored onboarding or a test URI, all pointing
 * at files on the stub server. Checks the title, the URL each player loads, mute, channel
 * switching, tapping to show or hide the chrome, the up button and the end of the onboarding
 * video. Players load on their own threads, so the waits alternate real sleeps with advancing the
 * main looper. Koin is stopped after each test so the next application can start it again.
 */
package com.torvatec.closer.video

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.core.dao.Converters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.richiehawtin.closer.R
import com.torvatec.closer.MainActivity
import com.torvatec.closer.about.assertUpGoesTo
import com.torvatec.closer.data.LiveShow
import com.torvatec.closer.data.Media
import com.torvatec.closer.data.MediaType
import com.torvatec.closer.data.Onboarding
import com.torvatec.closer.data.db.CloserDatabase
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class StreamingVideoActivityTest {
    private lateinit var base: String
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Every stream URL in these tests is built from this prefix.
        base = StubServer.start() + "media/"
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * setup() runs the activity through create, start, resume and visible.
     */
    private fun start(intent: Intent) = Robolectric.buildActivity(StreamingVideoActivity::class.java, intent).setup().get()

    private fun liveIntent() = StreamingVideoActivity.liveShowIntent(app,
        LiveShow("Studio set", null, "", null, null, base + "master-2ch.wav", base + "decks-1ch.wav",
            base + "synths-1ch.wav", base + "effects-1ch.wav", base + "drums-1ch.wav"))

    private fun live() = start(liveIntent())

    private fun video(activity: StreamingVideoActivity) = activity.findViewById<PlayerView>(R.id.player_view).player!!

    /**
     * Fails with a null error if the player has no media item yet.
     */
    private fun uri(player: Player) = player.currentMediaItem!!.playbackProperties!!.uri.toString()

    /**
     * Each call advances the looper's clock by a full second.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Players load from the stub server on their own threads. */
    private fun idleUntil(done: () -> Boolean) {
        // Returns quietly after 400 tries, about 10 s of real time, so the caller's own assertion
        // reports a timeout.
        repeat(400) { if (done()) return; Thread.sleep(25); idle() }
    }

    @Test
    fun liveShowPlaysMasterUrlWithItsTitle() {
        val activity = live()
        // A live show's title is prefixed with "Live now: ".
        assertEquals("Live now: Studio set", activity.findViewById<TextView>(R.id.tv_show_title).text.toString())
        assertEquals(base + "master-2ch.wav", uri(video(activity)))
    }

    @Test
    fun muteItemTogglesVolumeAndIcon() {
        val activity = live()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // The first click mutes the video and shows the mute-on icon; the second restores volume 1
        // and the mute-off icon.
        shadowOf(activity).clickMenuItem(R.id.action_mute)
        idle()
        assertEquals(0f, video(activity).volume)
        assertEquals(R.drawable.ic_mute_on, shadowOf(menu.findItem(R.id.action_mute).icon).createdFromResId)
        shadowOf(activity).clickMenuItem(R.id.action_mute)
        idle()
        assertEquals(1f, video(activity).volume)
        assertEquals(R.drawable.ic_mute_off, shadowOf(menu.findItem(R.id.action_mute).icon).createdFromResId)
    }

    @Test
    fun channelButtonSwitchesToItsUrlAndClearingReturnsToMasterMix() {
        val ctl = Robolectric.buildActivity(StreamingVideoActivity::class.java, liveIntent()).setup()
        val activity = ctl.get()
        val channel = activity.findViewById<View>(R.id.toggle_channel2)
        channel.performClick()
        // While a channel plays, the video player is silenced.
        idleUntil { video(activity).volume == 0f }
        // channelPlayer is private, so its loaded URL is read by reflection.
        val field = StreamingVideoActivity::class.java.getDeclaredField("channelPlayer")
        assertEquals(base + "synths-1ch.wav", uri(field.apply { isAccessible = true }.get(activity) as Player))
        assertEquals(0f, video(activity).volume)
        // The master rebuffers while the channel plays: its muted level is not kept as the volume.
        video(activity).seekTo(0)
        idleUntil { video(activity).playbackState == Player.STATE_READY }
        // Turning the channel off gives the video volume 1, not the level it was muted to.
        channel.performClick()
        assertEquals(1f, video(activity).volume)

        // Leaving with a channel on releases it; back on screen, the volume goes to the video.
        channel.performClick()
        idleUntil { video(activity).volume == 0f }
        // Pausing and resuming with a channel on still ends with the video audible. Mute keeps
        // working after that.
        ctl.pause().resume()
        idleUntil { video(activity).playbackState == Player.STATE_READY }
        assertEquals(1f, video(activity).volume)
        shadowOf(activity).clickMenuItem(R.id.action_mute)
        assertEquals(0f, video(activity).volume)
    }

    @Test
    fun tapTogglesChrome() {
        val activity = live()
        idle()
        val surface = activity.findViewById<View>(R.id.surfaceview)
        // The first tap shows the action bar; the second hides it, fades the toolbar to 0 and
        // removes the channel buttons.
        surface.performClick()
        idle()
        assertTrue(activity.supportActionBar!!.isShowing)
        surface.performClick()
        idle()
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(0f, activity.findViewById<View>(R.id.toolbar_container).alpha)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.toggle_channel1).visibility)
    }

    @Test
    fun upGoesToParent() {
        assertUpGoesTo(live(), MainActivity::class.java)
    }

    @Test
    fun storedOnboardingPlaysItsVideoAndItsEndOpensMainScreen() {
        val streams = listOf(Media(MediaType.AUDIO, null, null, 0, base + "intro-2ch.wav"),
            Media(MediaType.VIDEO, null, null, 0, base + "intro-1ch.wav"))
        val onboarding = Onboarding(UUID.randomUUID(), "", 0, 10, base + "intro.png", streams)
        // Writes the onboarding row straight into the database, with streams encoded by the same
        // converter the database uses, so the activity finds it stored.
        GlobalContext.get().koin.get<CloserDatabase>().openHelper.writableDatabase.execSQL(
            "INSERT INTO onboarding (id, date, size, duration, thumbnail, streams) VALUES (?, ?, ?, ?, ?, ?)",
            arrayOf(onboarding.id.toString(), "", 0, 10, onboarding.thumbnail, Converters().mediaToStringList(streams)))
        val activity = start(StreamingVideoActivity.onboardingIntent(app, onboarding))
        // The video player loads the VIDEO stream, not the audio one.
        assertEquals(base + "intro-1ch.wav", uri(video(activity)))
        // When the 10 s video ends, MainActivity is started with extra_show_loader set.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("extra_show_loader", false))
    }

    @Test
    fun testUriExtraPlaysThatUri() {
        // The video_test_uri extra alone picks what plays.
        val activity = start(Intent(app, StreamingVideoActivity::class.java).putExtra("video_test_uri", base + "test-2ch.wav"))
        assertEquals(base + "test-2ch.wav", uri(video(activity)))
        // A tap toggles the chrome, though this screen has no channel buttons to fade.
        activity.findViewById<View>(R.id.surfaceview).performClick()
        idleUntil { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }
}
