/*
 * Plays a downloaded show as one master audio track in a bound AudioService, with up to three
 * paged video slots kept in step with it. onCreate loads the show by ID, builds the three slot
 * adapters and the presenter, and hides pagers when the H.264 decoder reports one or two
 * instances. onResume hands the master audio and video streams to the view, which binds the
 * service and fills the adapters, then rebuilds the tracklist and starts a 500 ms ticker. Each
 * tick pushes the service position to the seekbar, tracklist and overlays and reseeks any video
 * more than 200 ms off the audio. Commands reach the service as action intents through
 * startService, and its state comes back through the binding and syncPlaybackState.
 */
package com.torvatec.closer.video

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.MediaCodecInfo
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import app.audio.PlaybackControls
import app.core.sheet.BaseToolbarActivity
import app.core.sheet.SlidingDrawerView
import app.core.dao.ShowRepository
import app.player.AudioChannelListener
import app.player.AudioChannelsFragment
import app.player.PlaybackView
import app.player.ShowPlaybackPresenter
import app.tracklist.ScrollListener
import app.tracklist.TracklistAdapter
import app.tracklist.TracklistPresenter
import app.tracklist.TracklistScrollListener
import app.util.Prefs
import app.player.ui.VideoListener
import app.player.ui.VideoPagerAdapter
import com.torvatec.closer.audio.AudioService
import com.torvatec.closer.data.Media
import com.torvatec.closer.data.MediaType
import com.torvatec.closer.data.Show
import com.torvatec.closer.data.TrackTitle
import com.torvatec.closer.data.VideoSlot
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.util.MimeTypes
import com.richiehawtin.closer.R
import common.util.formatTimestamp
import java.io.FileNotFoundException
import java.util.UUID
import kotlin.math.absoluteValue
import kotlinx.android.synthetic.main.activity_offline_video.*

class OfflineVideoActivity : BaseToolbarActivity(), PlaybackView, AudioChannelListener, PlaybackControls, ScrollListener {

    // Assigned in onCreate only after the repository lookup succeeds; the activity finishes before
    // assignment otherwise, so later readers assume onCreate got past the lookup.
    private lateinit var show: Show
    // Built in onCreate with this activity as its view; onDestroy nulls that view, which is why
    // callbacks route through presenter.view?.
    lateinit var presenter: ShowPlaybackPresenter
    private lateinit var tracklistPresenter: TracklistPresenter
    private lateinit var audioFragment: AudioChannelsFragment

    // Created in onCreate without a looper argument, so it posts to the thread that created it.
    private lateinit var timeHandler: Handler

    /** Retain references to view pagers so we can manipulate them easily */
    private lateinit var viewPagers: Array<ViewPager>

    // Flattens the live holders of the three adapters in TOP, MIDDLE, BOTTOM order and skips null
    // entries, so only pages that currently have a holder are reached.
    private fun getPlayers(): List<PlayerView> = adapters.flatMap { it.holders.filterNotNull() }.map { it.playerView }

    private lateinit var adapters: Array<VideoPagerAdapter>

    private fun pauseFragment() {
        audioFragment.fadeOutButtons()
    }

    private fun resumeFragment() {
        audioFragment.fadeInButtons()
    }

    override fun shouldAutoHideActionBar(): Boolean {
        return true
    }

    // Only changes the overlay, the button icon and the video players' playWhenReady; pausing the
    // audio itself goes through pauseAction.
    fun showPaused() {
        overlay_pause.visibility = View.VISIBLE
        bt_pause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play))
        getPlayers().forEach {
            it.player?.playWhenReady = false
        }
    }

    fun showPlaying() {
        overlay_pause.visibility = View.GONE
        bt_pause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause))
        getPlayers().forEach {
            it.player?.playWhenReady = true
        }
    }

    // Shows page i's title on the camera label for TOP or BOTTOM and fades it out over 1 s after a
    // 1 s delay. adapters[0] and adapters[2] match the construction order in onCreate, and i must
    // be a valid index into that adapter's videos.
    override fun setSlotLevel(slot: VideoSlot, i: Int) {
        if (slot == VideoSlot.MIDDLE) return // not implemented for middle slot.
        val textView = when (slot) {
            VideoSlot.TOP -> tv_camera_1
            else -> tv_camera_3
        }
        val title = when (slot) {
            VideoSlot.TOP -> adapters[0].videos[i].title
            VideoSlot.BOTTOM -> adapters[2].videos[i].title
            else -> null
        }
        if (title == null) {
            textView.visibility = View.GONE
        } else {
            textView.visibility = View.VISIBLE
            textView.text = title
            textView.alpha = 1f
            textView.animate().alpha(0f).setDuration(1000).setStartDelay(1000).start()
        }
    }

    // Despite the name, this only sets the seekbar and tracklist range from the duration. It
    // attaches a scrub listener when the show can seek and disables the seekbar otherwise; each
    // call replaces the earlier listener.
    override fun seekTo(durationMs: Long) {
        player_seekbar.max = durationMs.toInt()
        tracklist_view.maxProgress = durationMs.toFloat()
        if (show.canSeek) {
            player_seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Only drags update the label here; programmatic progress comes from
                    // setPosition, which sets the label itself.
                    if (fromUser) {
                        tv_timestamp.text = formatTimestamp(progress.toLong())
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    // While set, setPosition leaves the thumb alone, so the ticker cannot drag it
                    // back mid-scrub.
                    userSeeking = true
                }

                // On release the new position is stored in the presenter, shown on the tracklist
                // and sent to the audio and every video through seekAllTo, and only then is the
                // drag flag cleared.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    Log.v(TAG, "User scrubbed to ${seekBar.progress} ms")
                    val position = seekBar.progress.toLong()
                    presenter.position = position
                    presenter.tracklistPresenter.view.setProgress(position, false)
                    presenter.view?.seekAllTo(position)
                    userSeeking = false
                }
            })
        } else {
            player_seekbar.isEnabled = false
        }
    }

    override fun pause() {
        presenter.view?.hideControls()
    }

    // Does nothing unless the track overlay preference is on; otherwise it fades the title in over
    // 1 s, waits 2 s, then fades it out over 2 s.
    override fun showTitle(title: String) {
        if (Prefs.getBoolean("pref_key_track_overlay", false)) {
            tv_show_title.text = title
            tv_show_title.animate()
                    .alpha(1f)
                    .setDuration(1000)
                    .withEndAction {
                        tv_show_title.animate()
                                .alpha(0f)
                                .setStartDelay(2000)
                                .setDuration(2000)
                                .start()
                    }
                    .start()
        }
    }

    override fun skipPrevious() {
        showPlaying()
    }


    // ---- Service bindings

    private var audioService: AudioService? = null
    private var userSeeking = false
    // Set once bindService has been called, so onDestroy unbinds only a connection that was
    // requested.
    private var serviceBound = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            audioService = null
        }

        // Only an AudioService.LocalBinder is handled. The activity registers as listener before
        // the show starts, and a missing audio file still leaves the service stored and the UI
        // synced.
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            if (binder is AudioService.LocalBinder) {
                val s = binder.service
                s.listener = this@OfflineVideoActivity
                try {
                    s.playShow(show)
                } catch (e: FileNotFoundException) {
                    // The show's audio file is missing; stay connected anyway
                }
                // Stored after playShow so syncPlaybackState reads the state of the show that was
                // just started.
                audioService = s
                syncPlaybackState()
            }
        }
    }

    // Pause is a command to the service; the UI follows from the service's own callbacks, such as
    // stop showing the paused state.
    override fun pauseAction() {
        sendAction("action_pause")
    }

    override fun stop() {
        showPaused()
    }

    // Resumes playback by sending the continue action, the same path the pause button and overlay
    // use.
    override fun release() {
        sendAction("action_continue")
    }

    // BIND_AUTO_CREATE creates the service if it is not running; the intent carries the show and
    // the chosen audio for it.
    override fun showMedia(audio: Media) {
        val intent = AudioService.createStartIntent(this, show, audio)
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        serviceBound = true
    }

    // Each media with a slot is appended to that slot's adapter, and TOP and BOTTOM reset their
    // label to page 0; media with no slot are skipped. Every adapter then gets the show and a full
    // refresh.
    override fun showMediaList(videos: List<Media>) {
        videos.forEach { media ->
            media.slot?.run {
                when (this) {
                    VideoSlot.TOP -> {
                        adapters[0].addVideo(media)
                        setSlotLevel(this, 0)
                    }
                    VideoSlot.MIDDLE -> adapters[1].addVideo(media)
                    VideoSlot.BOTTOM -> {
                        adapters[2].addVideo(media)
                        setSlotLevel(this, 0)
                    }
                    else -> {}
                }
            }
        }
        adapters.forEach {
            it.show = show
            it.notifyDataSetChanged()
        }
    }

    override fun seekAllTo(position: Long) {
        // Clamps to the service's duration, falling back to the position itself when no service is
        // bound; e.g. a 3,700,000 ms request on a 3,600,000 ms show seeks to 3,600,000.
        val duration = Math.min(audioService?.playerDurationMillis ?: position, position)
        val intent = AudioService.createActionIntent(this, "action_seek_to")
        intent.putExtra("position", duration)
        startService(intent)
        // The cast requires every bound player to be a SimpleExoPlayer.
        getPlayers().forEach {
            (it.player as SimpleExoPlayer).seekTo(duration)
        }
    }

    // Ignored while the user drags the seekbar, so a tick cannot undo the scrub.
    override fun setPosition(position: Long) {
        if (!userSeeking) {
            player_seekbar.progress = position.toInt()
            tv_timestamp.text = formatTimestamp(position)
        }
    }

    // true hides the action bar, fades out the channel buttons and fades the toolbar to 0; false
    // brings all three back.
    override fun setTopVisible(visible: Boolean) {
        if (visible) {
            hideActionBar()
            pauseFragment()
            toolbar_container.animate().alpha(0f).start()
        } else {
            showSystemUi()
            resumeFragment()
            toolbar_container.animate().alpha(1f).start()
        }
    }

    // true fades the scrubber out and false fades it back in.
    override fun setBottomVisible(visible: Boolean) {
        if (visible) {
            scrubber_container.animate().alpha(0f).start()
        } else {
            scrubber_container.animate().alpha(1f).start()
        }
    }


    // Scales by the current position, not the duration: 0.5 at 600,000 ms marks 300,000 ms,
    // animated.
    override fun onScrollPercent(percent: Float) {
        presenter.tracklistPresenter.view.setProgress((percent * presenter.position).toLong(), true)
    }


    // Runs on each tick. A ready player is reseeked only past a 200 ms gap: video at 10,450
    // against audio at 10,200 differs by 250 and seeks, while 10,350 differs by 150 and is left
    // alone.
    override fun setElapsed(positionMillis: Long) {
        // Loop through and check if we are "out of sync" vs the audio file and jump if we are
        getPlayers().forEachIndexed { index, videoPlayer ->
            try {
                val diff = videoPlayer.player!!.currentPosition - positionMillis
                if (diff.absoluteValue > 200 && videoPlayer.player!!.playbackState == Player.STATE_READY) {
                    Log.v(TAG, "SEEK! video $index from ${videoPlayer.player!!.currentPosition} -> $positionMillis (diff $diff)")
                    (videoPlayer.player as SimpleExoPlayer).seekTo(positionMillis)
                }
            } catch (e: Exception) {
                // A player that fails here is skipped
            }
        }
    }

    // Starts the page's player when its holder exists; an unbound page is ignored.
    override fun setSlotState(slot: VideoSlot, mediaIndex: Int) {
        getSlotPlayer(slot, mediaIndex)?.player?.playWhenReady = true
    }

    // The slot's ordinal is the index into adapters, and mediaIndex must be within that adapter's
    // holders; an empty holder yields null.
    private fun getSlotPlayer(slot: VideoSlot, mediaIndex: Int): PlayerView? {
        return adapters[slot.ordinal].holders[mediaIndex]?.playerView
    }

    // Wraps the time by the clip's duration so shorter clips loop: 125,000 ms into a 60,000 ms
    // clip seeks to 5,000.
    override fun setSlotStateAt(slot: VideoSlot, mediaIndex: Int, timeMs: Long) {
        getSlotPlayer(slot, mediaIndex)?.player?.let {
            val seekTo = timeMs % (it as SimpleExoPlayer).duration
            it.seekTo(seekTo)
        }
    }

    // The channel id travels as an extra; the service decides what toggling it means.
    override fun onChannelToggled(channelId: Int) {
        val intent = AudioService.createActionIntent(this, "action_toggle")
        intent.putExtra("channel_id", channelId)
        startService(intent)
    }

    // Applies the service's snapshot to the UI and does nothing until a service is bound. It runs
    // from onServiceConnected and from onResume, so whichever happens last sets the UI.
    private fun syncPlaybackState() {
        val service = audioService
        val playbackState = service?.playbackState
        if (playbackState != null) {
            // Get duration if known and not compromised
            if (playbackState.durationMillis > 0 && playbackState.durationMillis != C.TIME_UNSET) {
                // Sets the seekbar range only for a known positive duration, leaving it untouched
                // while the length is unknown.
                seekTo(playbackState.durationMillis)
            }

            // An ended show calls hideControls, which is empty here; otherwise playWhenReady picks
            // the playing or paused UI.
            if (playbackState.playbackState == Player.STATE_ENDED) {
                hideControls()
            } else if (playbackState.playWhenReady) {
                showPlaying()
            } else {
                showPaused()
            }
        }
    }

    override fun onChannelsCleared() {
        startService(
            AudioService.createActionIntent(
                this,
                "action_toggle_all"
            )
        )
    }

    // Fires a single command at the service through startService.
    private fun sendAction(action: String) {
        val intent = AudioService.createActionIntent(
            this,
            action
        )
        startService(intent)
    }

    override fun skipNext() {
    }

    override fun hideControls() {
    }

    override fun showControls() {
    }

    // Back closes an open tracklist drawer first; only a second press stops the audio and leaves.
    override fun onBackPressed() {
        if (tracklistPresenter.view.isDrawerOpen) {
            tracklistPresenter.view.drawerView.animateClosed()
        } else {
            sendAction("action_stop")
            super.onBackPressed()
        }
    }

    // presenter may be uninitialized when onCreate finished early; detaching the view turns later
    // presenter.view? calls into no-ops.
    override fun onDestroy() {
        super.onDestroy()
        if (::presenter.isInitialized) {
            presenter.view = null
        }
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
    }

    // Reschedules itself every 500 ms even when paused or unbound, so updates resume as soon as
    // the service plays; onPause is the only place that stops it.
    private val timeTicker = object : Runnable {
        override fun run() {
            if (audioService?.isPaused == false) {
                val position = audioService?.positionMillis
                if (position != null) {
                    presenter.position = position
                    presenter.tracklistPresenter.view.setProgress(position, false)
                    presenter.view?.setPosition(presenter.position)
                    // Each title returned is marked as shown, overlaid and appended to the
                    // tracklist, so it is added once.
                    for (title in presenter.show.getLastUnplayedTracks(position)) {
                        title.hasOverlayShown = true
                        presenter.view?.showTitle(title.title)
                        presenter.tracklistPresenter.view.adapter.addTrack(title)
                    }
                    // Resync runs last, against the position just stored.
                    presenter.view?.setElapsed(presenter.position)
                }
            }
            timeHandler.postDelayed(this, 500)
        }
    }

    override fun onPause() {
        super.onPause()
        // Removing the ticker here pairs with the post in onResume, so returning to the activity
        // does not start a second chain.
        timeHandler.removeCallbacks(timeTicker)
    }

    override fun onResume() {
        super.onResume()
        // The master audio is reselected and the media pushed to the view on every resume, which
        // is where the service is bound and the adapters filled.
        presenter.audio = presenter.show.masterAudio
        presenter.view?.showMedia(presenter.audio)
        presenter.view?.showMediaList(presenter.show.activeStreams.filter { it.type == MediaType.VIDEO })
        presenter.view?.setPosition(presenter.position)

        // Rebuild the tracklist for the show
        val tracklistView = presenter.tracklistPresenter.view
        val currentShow = presenter.show
        // The show's duration is in seconds: 3,600 becomes 3,600,000 ms for the list and drawer.
        tracklistView.maxProgress = currentShow.duration * 1000L
        tracklistView.drawerView.maxProgress = tracklistView.maxProgress.toFloat()
        // Starts empty; the ticker fills it through addTrack as tracks are reached.
        tracklistView.adapter = TracklistAdapter(tracklistView.maxProgress, ArrayList<TrackTitle>())
        tracklistView.recyclerView.adapter = tracklistView.adapter
        val layoutManager = LinearLayoutManager(tracklistView.recyclerView.context, LinearLayoutManager.VERTICAL, false)
        // stackFromEnd keeps the list anchored at the bottom, where new tracks are appended.
        layoutManager.stackFromEnd = true
        tracklistView.recyclerView.layoutManager = layoutManager
        // Removing before adding keeps repeated resumes from registering the listener twice.
        tracklistView.recyclerView.removeOnScrollListener(tracklistView)
        tracklistView.recyclerView.addOnScrollListener(tracklistView)

        // The first tick fires after 500 ms; syncPlaybackState applies an already bound service's
        // state right away.
        timeHandler.postDelayed(timeTicker, 500)
        syncPlaybackState()
    }

    // index is the pager's position in viewPagers and is turned into a slot with
    // VideoSlot.fromIndex.
    private class PagerChangeListener(val index: Int, val parent: OfflineVideoActivity) :
            ViewPager.OnPageChangeListener {

        override fun onPageScrollStateChanged(state: Int) {
            // Don't if we're just settling
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                parent.presenter.setSlotState(VideoSlot.fromIndex(index))
            }
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        /**
         * Shows the newly selected page's title on that slot's label.
         */
        override fun onPageSelected(position: Int) {
            parent.presenter.view?.setSlotLevel(VideoSlot.fromIndex(index), position)
        }

    }

    // Order matters: tracklistPresenter comes before the presenter that takes it, the show is
    // validated before anything reads it, and adapters exist before the presenter and pagers use
    // them.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_video)
        setupToolbar(true, true)

        tracklistPresenter = TracklistPresenter(
                TracklistScrollListener(
                        drawerView = tracklist_view,
                        recyclerView = tracklist,
                        scrollListener = this
                ))


        // Lookup and validate content
        val videoId = UUID.fromString(intent.getStringExtra("video_id"))
        // UUID.fromString throws on a missing or malformed extra, so only a well-formed ID that is
        // not stored reaches the null branch.
        val show = ShowRepository.getShowById(videoId)
        if (show == null) {
            Log.e(TAG, "Couldn't retrieve video by ID")
            finish()
            return
        } else {
            this.show = show
        }

        tv_title_overlay.text = this.show.title
        // After 2 s the launch title fades out and is then removed from layout, unless the
        // activity is finishing.
        tv_title_overlay.postDelayed({
            if (!isFinishing && tv_title_overlay != null) {
                tv_title_overlay?.animate()
                    ?.alpha(0f)
                    ?.withEndAction {
                        tv_title_overlay?.visibility = View.GONE
                    }
            }
        }, 2000)

        // One listener instance is shared by all three adapters.
        val listener = SlotVideoListener(this)
        adapters = arrayOf(
            VideoPagerAdapter(this, VideoSlot.TOP, listener),
            VideoPagerAdapter(this, VideoSlot.MIDDLE, listener),
            VideoPagerAdapter(this, VideoSlot.BOTTOM, listener))

        presenter = ShowPlaybackPresenter(this, this.show, tracklistPresenter)

        // -- Set up view pagers
        viewPagers = arrayOf<ViewPager>(
            vp_1,
            vp_2,
            vp_3)

        // Pager i gets adapters[i], so pager and adapter order must match. ViewPager raises an
        // offscreen limit below 1 to 1.
        viewPagers.forEachIndexed { index, viewPager ->
            viewPager.offscreenPageLimit = 0
            viewPager.adapter = adapters[index]
            viewPager.addOnPageChangeListener(PagerChangeListener(index, this))
        }

        // Depending on the hardware, we can show 1,2,or 3 videos at once.
        val infoCapabilities = MediaCodecUtil.getDecoderInfo(MimeTypes.VIDEO_H264, false, false)?.capabilities ?: MediaCodecInfo.CodecCapabilities()
        // With no H.264 decoder, an empty capabilities object stands in so the instance count can
        // still be read.
        val maxInstances = infoCapabilities.maxSupportedInstances

        // 1 keeps only the first pager, 2 keeps the first two, and any other count leaves all
        // three visible.
        when (maxInstances) {
            1 -> viewPagers.slice(1 until viewPagers.size).forEach {
                it.visibility = View.GONE
            }
            2 -> viewPagers.slice(2 until viewPagers.size).forEach {
                it.visibility = View.GONE
            }
        }

        // -- End view pagers

        bt_pause.setOnClickListener {
            // With no bound service, or a paused one, the button resumes; otherwise it pauses.
            val service = audioService
            if (service == null || service.isPaused) {
                presenter.view?.release()
            } else {
                presenter.view?.pauseAction()
            }
        }
        overlay_pause.setOnClickListener {
            presenter.view?.release()
        }

        // Created here so onResume can post the ticker.
        timeHandler = Handler()

        // Both drawer callbacks are left empty in this activity.
        tracklist_view.setDrawerListener(object : DrawerVisibilityListener(this) {
            override fun onSlide(drawerView: SlidingDrawerView, percent: Float) {

            }

            override fun onOpened(drawerView: SlidingDrawerView) {

            }
        })

        // Bind audio channels control
        val fragment = AudioChannelsFragment.newInstance(false)
        // The listener is set before commit so channel toggles and clears reach this activity; the
        // fragment is kept for the fade in and out of its buttons.
        val ft = supportFragmentManager.beginTransaction()
        fragment.setListener(this)
        ft.add(R.id.container, fragment)
        ft.commit()
        audioFragment = fragment
    }

    /**
     * Lets the video pages reach this activity's presenter.
     */
    internal class SlotVideoListener(val activity: OfflineVideoActivity) : VideoListener

    /**
     * Lets the drawer hide this activity's toolbar and scrubber while it is open.
     */
    abstract class DrawerVisibilityListener(val activity: OfflineVideoActivity) : SlidingDrawerView.DrawerListener

    // getStartIntent stores the UUID as a string under "video_id", the key onCreate parses back.
    companion object {
        private const val TAG = "OfflineVideoActivity"

        fun getStartIntent(context: Context, videoId: UUID): Intent {
            val intent = Intent(context, OfflineVideoActivity::class.java)
            intent.putExtra("video_id", videoId.toString())
            return intent
        }
    }

}
