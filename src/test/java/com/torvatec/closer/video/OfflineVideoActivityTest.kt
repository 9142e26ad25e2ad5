/*
 * Runs OfflineVideoActivity under Robolectric against a show whose files come from the stub
 * server, with a real AudioService the test creates and holds itself. open() writes the files,
 * stores the show, binds the activity to that service instance, starts the activity and waits
 * until playback has begun. The activity's commands to the service arrive as started-service
 * intents, which deliver() replays into onStartCommand. Assertions read the service's state, its
 * "playing:" log lines and, by reflection, the mixer player's volume.
 */
package com.torvatec.closer.video

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.core.dao.ShowRepository
import app.util.Prefs
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.ui.PlayerView
import com.richiehawtin.closer.R
import com.torvatec.closer.audio.AudioService
import com.torvatec.closer.data.Media
import com.torvatec.closer.data.MediaType.AUDIO
import com.torvatec.closer.data.MediaType.VIDEO
import com.torvatec.closer.data.Show
import com.torvatec.closer.data.TrackTitle
import com.torvatec.closer.data.VideoSlot
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers
import stubs.StubServer
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class OfflineVideoActivityTest {
    private lateinit var service: AudioService
    private lateinit var a: OfflineVideoActivity
    private lateinit var ctl: ActivityController<OfflineVideoActivity>

    /**
     * Stopping Koin lets the next test's application start it again. Clearing the decoder cache
     * drops the codec that the pager test adds, so later lookups query afresh.
     */
    @After fun tearDown() { stopKoin(); MediaCodecUtil.clearDecoderInfoCache() }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due in that time.
     */
    private fun idle(ms: Long = 20) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun waitFor(check: () -> Boolean) {
        // Each try first advances 20 ms of test clock, then checks, then sleeps 20 ms of real
        // time. That gives about 4 s of each before the test fails.
        repeat(200) { idle(); if (check()) return; Thread.sleep(20) }
        fail("timed out")
    }
    private fun <T : View> v(id: Int) = a.findViewById<T>(id)
    /** Hands the commands the activity sent to the service, as Android would. */
    private fun deliver() {
        // Each started intent is taken off the queue as it is read, so a second call replays
        // nothing already delivered. The loop ends when nextStartedService is null.
        while (true) service.onStartCommand(shadowOf(a.application).nextStartedService ?: return, 0, 1)
    }
    /**
     * Throws if no "playing:" line has been logged yet, because last with a predicate finds no
     * match.
     */
    private fun audioLog() = ShadowLog.getLogsForTag("AudioService").last { "playing:" in it.msg }.msg

    /**
     * A 60 s stereo mu-law WAV: no decoder under Robolectric, so the master keeps time by the test
     * clock instead of playing out at once.
     */
    private fun muLawWav() = ByteBuffer.allocate(960044).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray())
        .putInt(960036).put("WAVEfmt ".toByteArray()).putInt(16).putShort(7).putShort(2).putInt(8000).putInt(16000)
        .putShort(2).putShort(8).put("data".toByteArray()).putInt(960000).array()

    /** Puts a downloaded show's files in place, stores the show and opens it. */
    private fun open() {
        val base = StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        fun m(type: com.torvatec.closer.data.MediaType, slot: VideoSlot, file: String) =
            Media(type, slot.name, slot, 0, "${base}media/show1-$file.wav")
        val show = Show(UUID.randomUUID(), "d", 1, 60, "Closer Session One", "Berlin", "", "",
            listOf(TrackTitle(0, "Opening"), TrackTitle(20, "Second track"), TrackTitle(40, "Closing track")),
            listOf(m(VIDEO, VideoSlot.TOP, "top-1ch"), m(VIDEO, VideoSlot.MIDDLE, "middle-1ch"), m(VIDEO, VideoSlot.BOTTOM, "bottom-1ch"),
                m(AUDIO, VideoSlot.AUDIO_STEREO, "master-2ch"), m(AUDIO, VideoSlot.AUDIO_QUAD, "quad-4ch")))
        // Storage is marked mounted before any local file is resolved or written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Copies each stream's bytes from the stub server to its local path, creating the show's
        // folder first.
        show.streams.forEach { it.copy().getLocalFile(app, show).apply { parentFile!!.mkdirs(); writeBytes(URL(it.uri).readBytes()) } }
        // Overwrites the master with the mu-law file. Its 960000 data bytes at 8000 Hz × 2
        // channels × 1 byte = 16000 bytes/s last 60 s.
        show.masterAudio.copy().getLocalFile(app, show).writeBytes(muLawWav())
        // Stored again until it stays: the app object clears the shows in the background at start.
        waitFor { (ShowRepository.getShowById(show.id) != null).also { if (!it) ShowRepository.insertAllShows(listOf(show)) } }
        service = Robolectric.buildService(AudioService::class.java).create().get()
        // Any bind to AudioService gets this instance's binder, so the activity drives the same
        // service the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioService::class.java),
            service.onBind(AudioService.createStartIntent(app, show, show.masterAudio)))
        ctl = Robolectric.buildActivity(OfflineVideoActivity::class.java, OfflineVideoActivity.getStartIntent(app, show.id))
            .create().start().postCreate(null).resume()
        a = ctl.get()
        // open() returns only once the service wants to play.
        waitFor { service.playbackState?.playWhenReady == true }
    }

    /**
     * Reads the private mixerPlayer field. Its volume is 0 while the master plays and 1 once a
     * channel is chosen.
     */
    private fun mixerVolume() = (AudioService::class.java.getDeclaredField("mixerPlayer")
        .apply { isAccessible = true }.get(service) as SimpleExoPlayer).volume

    private fun seek(ms: Int) {
        val bar = v<SeekBar>(R.id.player_seekbar)
        bar.progress = ms
        // Acts as if the user let go of the thumb at progress ms. The assertion then needs the
        // service at exactly that position once the command is delivered.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        deliver()
        assertEquals(ms.toLong(), service.positionMillis)
    }

    private fun settleDrawer() {
        // Lets the drawer animation run to its end.
        idle(500)
        // The scroller reports its end on the second frame after it.
        repeat(2) { v<View>(R.id.tracklist_view).draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))) }
    }

    @Test
    fun playsDownloadedShowWithTracklistAndLeavesOnBack() {
        open()
        assertTrue(audioLog().contains("MASTER"))
        assertEquals(0f, mixerVolume())
        val tracks = v<RecyclerView>(R.id.tracklist)
        // At the start the list holds one entry and the title stays blank until the overlay
        // preference is on.
        waitFor { tracks.adapter?.itemCount == 1 }
        assertEquals("", v<TextView>(R.id.tv_show_title).text.toString())
        Prefs.putBoolean("pref_key_track_overlay", true)
        // Past 40 s the list has grown to all 3 titles.
        seek(45000)
        waitFor { tracks.adapter?.itemCount == 3 }
        assertEquals("Closing track", v<TextView>(R.id.tv_show_title).text.toString())
        seek(1000)

        // Attaching the window lets each pager's player start.
        ctl.visible()
        for (pager in listOf(R.id.vp_1, R.id.vp_2, R.id.vp_3)) {
            waitFor { v<View>(pager).findViewById<PlayerView>(R.id.player_view)?.player?.playWhenReady == true }
        }
        // The pause button pauses the service and shows the overlay; tapping the overlay resumes.
        v<View>(R.id.bt_pause).performClick()
        deliver()
        assertTrue(service.isPaused)
        assertEquals(View.VISIBLE, v<View>(R.id.overlay_pause).visibility)
        v<View>(R.id.overlay_pause).performClick()
        deliver()
        assertFalse(service.isPaused)
        assertEquals(View.GONE, v<View>(R.id.overlay_pause).visibility)

        a.presenter.tracklistPresenter.view.drawerView.animateOpen()
        settleDrawer()
        // While the drawer is open the toolbar is hidden.
        assertEquals(View.INVISIBLE, v<View>(R.id.toolbar_container).visibility)
        assertTrue(tracks.isShown)
        // The open list fits: laying it out leaves the drawer's progress where it was.
        idle(100)
        assertEquals(3, tracks.childCount)
        assertTrue(a.presenter.tracklistPresenter.view.drawerView.progress >= 1000f)
        // The first back closes the drawer instead of leaving.
        a.onBackPressed()
        settleDrawer()
        assertFalse(a.isFinishing)
        assertEquals(View.VISIBLE, v<View>(R.id.toolbar_container).visibility)
        // The second back finishes the activity. The command it sends ends playback, so the
        // position reads null.
        a.onBackPressed()
        assertTrue(a.isFinishing)
        deliver()
        assertNull(service.positionMillis)
    }

    @Test
    fun pagersFollowTheDecoderLimitAndKeepTheirPagesOnResume() {
        // Registers an H.264 decoder that reports at most 2 instances.
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(false)
            .setMediaFormat(MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 1920, 1080)).setProfileLevels(arrayOf())
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
        ReflectionHelpers.setField(caps, "mMaxSupportedInstances", 2)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.avc.decoder").setCapabilities(caps).build())
        // Cleared so ExoPlayer's decoder lookup sees the codec just added.
        MediaCodecUtil.clearDecoderInfoCache()
        open()
        val pagers = listOf(R.id.vp_1, R.id.vp_2, R.id.vp_3).map { v<ViewPager>(it) }
        // With room for 2 decoders, only the first two pagers are shown.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), pagers.map { it.visibility })
        ctl.pause().resume()
        // After pause and resume every pager still has its one page.
        assertEquals(listOf(1, 1, 1), pagers.map { it.adapter!!.count })
    }

    @Test
    fun channelTogglesSwitchServiceBetweenMasterAndMixer() {
        open()
        val decks = v<ToggleButton>(R.id.toggle_channel1)
        decks.performClick()
        deliver()
        // One channel on switches the service from the master to the mix at full mixer volume.
        assertTrue(audioLog().contains("MIX\nChannels: true, false, false, false"))
        assertEquals(1f, mixerVolume())
        v<ToggleButton>(R.id.toggle_channel3).performClick()
        deliver()
        assertTrue(audioLog().contains("Map: 0, 0, 2, 2"))
        // Both clicks come before one deliver(), which replays the queued commands in order; with
        // no channel left, the master plays again.
        decks.performClick()
        v<ToggleButton>(R.id.toggle_channel3).performClick()
        deliver()
        assertTrue(audioLog().contains("MASTER"))
    }
}
