/*
 * Plays a show through two ExoPlayer instances: a master player with the unprocessed stream and a
 * mixer player whose audio passes through a shared ChannelMixer. Only one of them is audible at a
 * time. isMaster decides which one is active, and setMaster hands position and volume from one to
 * the other. A bound client gets the service through LocalBinder, sets listener and the show
 * (through onBind extras or playShow), then calls playShow. Commands arrive later as intents whose
 * "action" extra onStartCommand dispatches on. The notification manager built in onCreate is
 * pointed at whichever player is active, or detached on release.
 */
package com.torvatec.closer.audio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.service.media.MediaBrowserService
import android.util.Log

import app.audio.ChannelMixer
import app.audio.PlaybackControls
import app.player.PlayerFactory

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerNotificationManager

import com.torvatec.closer.MainActivity
import com.torvatec.closer.data.Media
import com.torvatec.closer.data.Show
import com.richiehawtin.closer.R

class AudioService : Service() {
    /**
     * Returned by onBind so that a bound client can reach this same service instance and call
     * playShow, read playback state and assign listener.
     */
    inner class LocalBinder : Binder() {
        val service: AudioService
            get() = this@AudioService
    }

    /**
     * A snapshot of the active player at one moment; playbackState holds the player's raw state
     * number (for example 3 for ready, 4 for ended).
     */
    inner class PlaybackState(
            val positionMillis: Long,
            val durationMillis: Long,
            val playWhenReady: Boolean,
            val playbackState: Int)

    /**
     * Built in onCreate; setMaster, playShow, release and hideNotification attach it to the active
     * player or detach it.
     */
    internal lateinit var notificationManager: PlayerNotificationManager
    private lateinit var show: Show
    private lateinit var audio: Media

    /**
     * Chooses what activePlayer returns: true for the master player, false for the mixer player.
     */
    private var isMaster = true
    val isPaused: Boolean
        get() {
            // With no players yet, playback counts as paused; an ended stream also counts as
            // paused whatever playWhenReady says.
            val activePlayer = activePlayer ?: return true
            // 1: idle, 4: ended
            return when (activePlayer.playbackState) {
                1 -> {
                    Log.w("AudioService", ".isPaused() makes no sense, stream has STATE_IDLE (isMaster = $isMaster)")
                    !activePlayer.playWhenReady
                }
                4 -> {
                    Log.w("AudioService", ".isPaused() makes no sense, stream has STATE_ENDED (isMaster = $isMaster)")
                    true
                }
                else -> !activePlayer.playWhenReady
            }
        }

    /**
     * Has to be assigned before pause, continue, stop or end of track, because those paths call it
     * without a check.
     */
    lateinit var listener: PlaybackControls
    val positionMillis: Long?
        get() {
            val currentPlayer = activePlayer ?: return null
            return currentPlayer.currentPosition
        }
    val playerDurationMillis: Long?
        get() = currentDurationMillis(masterPlayer)
    val playbackState: PlaybackState?
        get() {
            val currentPlayer = activePlayer ?: return null
            val position = currentPlayer.currentPosition
            val duration = currentDurationMillis(currentPlayer)
            return PlaybackState(position,
                    duration,
                    currentPlayer.playWhenReady,
                    currentPlayer.playbackState)
        }

    /**
     * The same instance is handed to the mixer player in playShow, so setEnabledChannels and reset
     * here change what that player outputs.
     */
    private var mixer: ChannelMixer = ChannelMixer()

    companion object {

        const val ACTION_START = "action_start"
        const val ACTION_REWIND = "action_rewind"
        const val ACTION_SKIP = "action_skip"
        const val ACTION_SEEK_TO = "action_seek_to"
        const val ACTION_TOGGLE = "action_toggle"
        const val ACTION_TOGGLE_ALL = "action_toggle_all"
        const val ACTION_PAUSE = "action_pause"
        const val ACTION_CONTINUE = "action_continue"
        const val ACTION_STOP = "action_stop"

        private const val NOTIFICATION_CHANNEL_ID = "default"
        private const val NOTIFICATION_ID = 123

        // Puts the show and media under the "show" and "audio" keys that onBind reads;
        // onStartCommand only logs ACTION_START.
        fun createStartIntent(context: Context,
                              show: Show,
                              media: Media): Intent {
            val intent = Intent(context, AudioService::class.java)
            intent.putExtra("action", ACTION_START)
            intent.putExtra("audio", media)
            intent.putExtra("show", show)
            return intent
        }

        // Falls back to the show's duration while the player has none (C.TIME_UNSET)
        fun resolveDuration(player: Player?, showDurationMillis: Long)
                = player?.duration?.let { if (it != C.TIME_UNSET) it else null }
                ?: showDurationMillis

        // onStartCommand dispatches on the "action" extra set here.
        fun createActionIntent(context: Context, action: String): Intent {
            val intent = Intent(context, AudioService::class.java)
            intent.putExtra("action", action)

            return intent
        }
    }

    /**
     * Toggle state for four channels, all off at first; both all-off and all-on select the master
     * stream.
     */
    private val channels: BooleanArray = booleanArrayOf(false, false, false, false)
        get() {
            return field
        }

    override fun onCreate() {
        super.onCreate()
        // The anonymous subclass keeps the notification dismissible by returning false from
        // getOngoing, and NotificationFactory supplies its title, text and tap target.
        notificationManager = object : PlayerNotificationManager(
                this,
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_ID,
                NotificationFactory(),
                object : PlayerNotificationManager.NotificationListener {
                    // Dismissing the notification is ignored
                    override fun onNotificationCancelled(dismissedNotificationId: Int, dismissedByUser: Boolean) {
                    }
                }) {
            // The notification is never ongoing
            override fun getOngoing(player: Player): Boolean = false
        }

        // Notification channels exist only from Android O; this one is created without sound or
        // vibration so that playback updates stay silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = getString(R.string.app_name)
            val channelDescription = getString(R.string.app_name_long)

            NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT)
                    .apply {
                        description = channelDescription
                        setSound(null, null)
                        enableVibration(false)
                    }.also {
                        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        manager.createNotificationChannel(it)
                    }
        }

        // Notification options; the notification is only refreshed when an option changes
        notificationManager.apply {
            setUsePlayPauseActions(true)
            setUseNavigationActions(true)
            setFastForwardIncrementMs(15000L)
            setRewindIncrementMs(15000L)
            setColor(Color.BLACK)
            setColorized(true)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Binds that come in through the media browser interface skip the extras; any other bind
        // may carry a show to load.
        if (intent != null && intent.action != MediaBrowserService.SERVICE_INTERFACE) {
            Log.w("AudioService", "AudioService.onBind(action = ${intent.action})")

            val show = intent.getParcelableExtra<Show>("show")
            if (show != null) {
                // The "audio" extra must come with "show", since a missing value cannot be
                // assigned to the non-null Media type.
                val audioId: Media = intent.getParcelableExtra("audio")
                setShowAndMedia(show, audioId)
            }
        }

        // Each bind gets a new binder, but every binder resolves to this one service.
        return LocalBinder()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            val action = intent.getStringExtra("action")

            // Rewind and skip actions take none of the branches below.
            if (action != ACTION_REWIND && action != ACTION_SKIP) {

                if (action == ACTION_SEEK_TO) {
                    // The position defaults to 0 and is capped at the duration: a request for
                    // 500000 ms on a 300000 ms show seeks to 300000.
                    val position = intent.getLongExtra("position", 0)
                    activePlayer?.let { player ->
                        val duration = currentDurationMillis(player)
                        val pos = Math.min(duration, position)
                        player.seekTo(pos)
                    }
                } else if (action == ACTION_TOGGLE) {
                    val channelId = intent.getIntExtra("channel_id", 0)

                    assert(channelId in 0..channels.size)

                    // The extra's default of 0 means a toggle without "channel_id" flips channel
                    // 0.
                    channels[channelId] = !channels[channelId]

                    // Example: from all off, toggling channel 2 gives [F,F,T,F], so the mixer gets
                    // that mask and the mix becomes audible; toggling channel 2 again returns to
                    // all off and the master stream.
                    val allEnabled = channels.all { it }
                    val allDisabled = channels.none { it }

                    if (allDisabled) {
                        setMaster(true)
                    } else if (allEnabled) {
                        setMaster(true)
                    } else {
                        mixer.setEnabledChannels(channels)
                        setMaster(false)
                    }

                    logState()
                } else if (action == ACTION_TOGGLE_ALL) {
                    // Switches back to the master stream first, then clears the toggles and the
                    // mixer so that a later toggle starts from scratch.
                    setMaster(true)

                    for (i in 0 until channels.size) {
                        channels[i] = false
                    }

                    mixer.reset()

                    logState()
                } else if (action == ACTION_PAUSE) {
                    // Both players are paused, not just the active one, so that a later switch
                    // does not resume a silent player that was still running.
                    masterPlayer?.playWhenReady = false
                    mixerPlayer?.playWhenReady = false
                    listener.stop()
                } else if (action == ACTION_CONTINUE) {
                    masterPlayer?.playWhenReady = true
                    mixerPlayer?.playWhenReady = true
                    listener.skipPrevious()
                } else if (action == ACTION_START) {
                    Log.w("AudioService", "AudioService.onStartCommand(action = $action)")
                } else if (action == ACTION_STOP) {
                    // release(false) reports the stop to the listener through skipNext rather than
                    // pause.
                    release(false)
                } else {
                    Log.w("AudioService", "Unknown action $action")
                }
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Reads four entries from channels and from each of the mixer's arrays, so all of them must
     * have at least four elements.
     */
    private fun logState() {
        val message = buildString {
            append("\n======================\nAudio stream playing: ")
            if (isMaster) {
                append("MASTER")
            } else {
                append("MIX")
                append("\nChannels: ${channels[0]}, ${channels[1]}, ${channels[2]}, ${channels[3]} ")
                append("\nProcessor: ${mixer.enabledChannels[0]}, ${mixer.enabledChannels[1]}, ${mixer.enabledChannels[2]}, ${mixer.enabledChannels[3]} ")
                append("\nMap: ${mixer.channelMap[0]}, ${mixer.channelMap[1]}, ${mixer.channelMap[2]}, ${mixer.channelMap[3]} ")
                append("\n")
            }
        }

        Log.w("AudioService", message)
    }

    /**
     * Needs show to be set first. Example: while the player reports C.TIME_UNSET or is null, a
     * show of 180000 ms yields 180000.
     */
    private fun currentDurationMillis(p: Player?): Long = resolveDuration(p, show.durationMillis)

    private val activePlayer: SimpleExoPlayer?
        get() {
            return if (isMaster) {
                masterPlayer
            } else {
                mixerPlayer
            }
        }

    private var masterPlayer: SimpleExoPlayer? = null

    private var mixerPlayer: SimpleExoPlayer? = null

    /**
     * A no-op when the requested mode is already active, which keeps repeated all-on or all-off
     * toggles from seeking or changing volume.
     */
    private fun setMaster(master: Boolean) {
        if (master != isMaster) {
            val currentPlayer = activePlayer

            // Move the other player to the current position
            if (currentPlayer != null) {
                // The position is copied before the switch so that the newly audible player
                // continues where the old one was.
                val now = currentPlayer.currentPosition
                if (isMaster) {
                    mixerPlayer?.seekTo(now)
                } else {
                    masterPlayer?.seekTo(now)
                }
            }

            // Falls back to full volume when there is no active player to take the level from.
            val volume = currentPlayer?.volume ?: 1.0f

            // Example: the master player at volume 0.8 is muted and the mixer player takes 0.8, so
            // the loudness carries over.
            currentPlayer?.volume = 0f
            if (isMaster) {
                mixerPlayer?.volume = volume
            } else {
                masterPlayer?.volume = volume
            }

            // Flipped only after the hand-off, because isMaster still has to name the old player
            // for the seek and volume steps above.
            isMaster = master

            notificationManager.setPlayer(activePlayer)

            // The old player is only silenced, not paused, so both streams keep running side by
            // side.
            activePlayer?.playWhenReady = true
        }
    }

    private fun setShowAndMedia(show: Show, audio: Media) {
        // Loading a different show while players exist releases them, so that playShow builds
        // fresh ones for the new show.
        if (masterPlayer != null && this.show.id != show.id) {
            release(false)
        }

        this.show = show
        this.audio = audio
    }

    private fun release(pause: Boolean) {
        // The notification is detached before the players are released, so that it never refers to
        // a released player.
        notificationManager.setPlayer(null)

        masterPlayer?.release()
        mixerPlayer?.release()

        if (pause) {
            listener.pause()
        } else {
            listener.skipNext()
        }

        hideNotification()

        // Clearing both references is what lets the next playShow build new players, since
        // playShow does nothing while masterPlayer is set.
        masterPlayer = null
        mixerPlayer = null
    }

    fun hideNotification() {
        Log.w("AudioService", "Hiding notification $NOTIFICATION_ID")
        notificationManager.setPlayer(null)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(NOTIFICATION_ID)
    }

    /**
     * Builds both players only when none exist, so a second call for a loaded show leaves playback
     * untouched. Each call ends with the master player active.
     */
    fun playShow(show: Show) {
        // Check if we have already playing this show
        if (masterPlayer == null) {
            if (show != this.show) {
                // A different show starts with its masterAudio as the current media.
                setShowAndMedia(show, show.masterAudio)
            }

            isMaster = true

            // Stream the show's audio unless bundled test resources are set
            if (audio.testMediaResourceStereo == 0) {

                val masterPlayer = PlayerFactory.createAudioPlayer(
                        this,
                        this.show,
                        this.audio,
                        channelMixer = null,
                        remote = false,
                        mediaSource = null)

                this.masterPlayer = masterPlayer

                // Load the mix (processed)
                val mixAudio = this.show.mixerAudio

                // The mixer player decodes the show's mixerAudio locally through the shared mixer
                // and starts muted, so only the master stream is heard at first.
                val mixerPlayer = PlayerFactory.createAudioPlayer(
                        this,
                        this.show,
                        this.audio,
                        channelMixer = mixer,
                        remote = false,
                        mediaSource = PlayerFactory.createLocalSource(this, mixAudio, this.show))

                this.mixerPlayer = mixerPlayer
                mixerPlayer.volume = 0f
            } else {

                // A nonzero stereo resource switches both players to bundled raw resources: the
                // stereo one for the master and testMediaResource31 for the mixer.
                masterPlayer = PlayerFactory.createAudioPlayer(
                        this,
                        this.show,
                        this.audio,
                        channelMixer = null,
                        remote = false,
                        mediaSource = PlayerFactory.createRawResourceSource(this, audio.testMediaResourceStereo))

                mixerPlayer = PlayerFactory.createAudioPlayer(
                        this,
                        this.show,
                        this.audio,
                        channelMixer = mixer,
                        remote = false,
                        mediaSource = PlayerFactory.createRawResourceSource(this, audio.testMediaResource31))

                mixerPlayer?.volume = 0f
            }

            // Listen to the master track
            masterPlayer?.let { it ->
                val listener = object : Player.EventListener {
                    // Lets this run only once, after the first time the master stream stops
                    // loading.
                    var lastSeekHandled = false
                    override fun onIsLoadingChanged(isLoading: Boolean) {
                        if (!isLoading && !lastSeekHandled) {
                            lastSeekHandled = true
                            // Passes the resolved duration to the listener's seekTo and then
                            // starts the master player.
                            this@AudioService.listener.seekTo(resolveDuration(masterPlayer, this@AudioService.show.durationMillis))
                            masterPlayer?.playWhenReady = true
                        }
                    }

                    // 4: ended, 3: ready
                    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                        // When the master stream ends, release(true) tells the listener through
                        // pause and drops both players.
                        if (playbackState == 4) {
                            release(true)
                        } else if (playbackState == 3 && !playWhenReady) {
                            // When the stream is ready but paused, the notification is removed so
                            // that it does not linger.
                            notificationManager.setPlayer(null)
                            hideNotification()
                        }
                    }
                }

                // addListener leaves the list unchanged if an equal entry is already there.
                it.addListener(listener)
            }

            // Log the mixer track's state
            mixerPlayer?.let { it ->
                val listener = MixerStatusLogger()

                it.addListener(listener)
            }

            // The master player is active at this point, so the notification follows it.
            notificationManager.setPlayer(activePlayer)

            logState()
        }
    }

    /**
     * Fills the notification from the current show: its title, its location as the text, and a tap
     * target.
     */
    internal inner class NotificationFactory : PlayerNotificationManager.MediaDescriptionAdapter {
        override fun getCurrentContentTitle(player: Player): CharSequence = show.title

        override fun getCurrentContentText(player: Player): CharSequence? = show.location

        override fun createCurrentContentIntent(player: Player): PendingIntent? {
            val openUI = Intent(this@AudioService, MainActivity::class.java)
            // Tapping opens MainActivity; with request code 0 and FLAG_UPDATE_CURRENT, every
            // refresh reuses the same PendingIntent.
            return PendingIntent.getActivity(this@AudioService, 0, openUI, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        override fun getCurrentLargeIcon(player: Player,
                       callback: PlayerNotificationManager
                               .BitmapCallback): Bitmap? {
            // No large icon is shown, and the bitmap callback is never used.
            return null
        }

    }
}
