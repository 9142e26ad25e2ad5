/*
 * Plays a video stream with ExoPlayer, choosing the source in onCreate from intent extras: a test
 * URI, a live show, or an onboarding video looked up by ID. For live shows, an audio-channel
 * fragment reports channel choices. The activity then moves the audible volume between the video
 * player and a separate channel player, tracked through the shared volume and channelPlaying
 * fields. The video player is rebuilt in loadUri on every resume and both players are released on
 * pause, so members that touch videoPlayer need loadUri to have run first. Taps toggle the toolbar
 * and fragment buttons, and the end of playback leaves the screen.
 */
package com.torvatec.closer.video

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import androidx.core.graphics.drawable.IconCompat
import app.core.ResourceIds
import app.core.dao.ShowRepository
import app.core.sheet.BaseToolbarActivity
import app.player.AudioChannelListener
import app.player.AudioChannelsFragment
import app.player.PlayerFactory
import app.player.StreamingVideoPresenter
import app.player.StreamingVideoView
import com.bumptech.glide.Glide
import com.torvatec.closer.MainActivity
import com.torvatec.closer.data.LiveShow
import com.torvatec.closer.data.MediaType
import com.torvatec.closer.data.Onboarding
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.richiehawtin.closer.R
import java.util.UUID

class StreamingVideoActivity : BaseToolbarActivity(), StreamingVideoView, AudioChannelListener {

  private lateinit var presenter: StreamingVideoPresenter
  /**
   * True while the channel player is ready and audible; setVolume and both readiness callbacks use
   * it to pick which player gets the volume.
   */
  private var channelPlaying = false
  private var channelPlayer: SimpleExoPlayer? = null
  /**
   * Last level applied or read from a player, carried over whenever audio moves between the video
   * and channel players.
   */
  private var volume = 1f
  private var liveShow: LiveShow? = null

  private lateinit var audioFragment: AudioChannelsFragment

  override fun getVolume(): Float {
    return volume
  }

  override fun reset() {
    // Rebuilding the menu re-runs onCreateOptionsMenu, so the mute icon follows the presenter's
    // saved volume.
    invalidateOptionsMenu()
  }

  private lateinit var videoPlayer: SimpleExoPlayer

  /**
   * Builds the intents onCreate reads: the onboarding ID travels as a string for UUID.fromString,
   * and a live show travels whole as a parcelable. Neither sets the test-URI extra that onCreate
   * checks first.
   */
  companion object IntentFactory {

    fun onboardingIntent(context: Context, onboarding: Onboarding): Intent {
      return Intent(context, StreamingVideoActivity::class.java).apply {
        putExtra("video_id", onboarding.id.toString())
        putExtra("video_is_onboarding", true)
      }
    }

    fun liveShowIntent(context: Context, show: LiveShow): Intent {
      return Intent(context, StreamingVideoActivity::class.java).apply {
        putExtra("video_title", show.title)
        putExtra("video_is_onboarding", false)
        putExtra("live_show", show)
      }
    }
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.menu_streaming_show, menu)
    // A saved presenter volume of zero or more means the sound is muted, so the mute-on icon is
    // shown; unmuting stores -1 to clear it.
    if (presenter.volume >= 0) {
      menu?.findItem(R.id.action_mute)?.let {
        val muteToggle = IconCompat.createWithResource(this, R.drawable.ic_mute_on)
        it.setIcon(muteToggle.loadDrawable(this))
      }
    }
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home -> {
        // One branch hands upIntent to TaskStackBuilder; the other navigates up in this task with
        // FLAG_ACTIVITY_CLEAR_TOP, removing activities above the parent.
        val upIntent = NavUtils.getParentActivityIntent(this)!!
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
          val supportNavigateUpTask = TaskStackBuilder.create(this)
          supportNavigateUpTask.addNextIntent(upIntent)
          supportNavigateUpTask.startActivities()
        } else {
          upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
          navigateUpTo(upIntent)
        }
        true
      }
      R.id.action_mute -> {
        // When presenter.hasVolume, the saved level is restored and -1 marks nothing saved;
        // otherwise the current level is saved and output drops to 0. Muting at 0.7 saves 0.7, and
        // unmuting plays at 0.7 again.
        if (presenter.hasVolume) {
          presenter.view.setVolume(presenter.volume)
          presenter.volume = -1f
        } else {
          presenter.volume = presenter.view.getVolume()
          presenter.view.setVolume(0f)
        }
        presenter.view.reset()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  override fun shouldAutoHideActionBar(): Boolean {
    return true
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_streaming_video)
    // A width-to-height ratio of 0.5625 makes the frame taller than it is wide.
    findViewById<AspectRatioFrameLayout>(ResourceIds.video_framelayout).setAspectRatio(0.5625f)
    findViewById<AspectRatioFrameLayout>(ResourceIds.video_framelayout).setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
    // Branch order decides the source when several extras are present. Only the live-show branch
    // sets liveShow and the audio fragment, so the channel callbacks and fragment helpers do
    // nothing otherwise.
    if (intent.hasExtra("video_test_uri")) {
      setupToolbar(true)
      val uri = intent.getStringExtra("video_test_uri")
      presenter = StreamingVideoPresenter(this, uri)
      Glide.with(this).load(intent.getStringExtra("video_test_thumb")).into(findViewById<ImageView>(ResourceIds.player_preview))
    } else if (intent.hasExtra("live_show")) {
      setupToolbar(true)
      liveShow = intent.getParcelableExtra("live_show")
      presenter = StreamingVideoPresenter(this, liveShow!!.url_master)
      findViewById<TextView>(ResourceIds.tv_show_title).text = getString(R.string.live_streaming, intent.getStringExtra("video_title"))
      findViewById<TextView>(ResourceIds.tv_show_title).visibility = View.VISIBLE
      audioFragment = AudioChannelsFragment.newInstance(true)
      supportFragmentManager.beginTransaction().apply {
        audioFragment.setListener(this@StreamingVideoActivity)
        add(R.id.container, audioFragment)
      }.commit()
    } else {
      setupToolbar(false)
      val onboarding = ShowRepository.getOnboardingById(UUID.fromString(intent.getStringExtra("video_id")))
      if (onboarding == null) {
        Log.e("StreamingVideoActivity", "Couldn't retrieve video by ID")
        finish()
        return
      } else {
        Glide.with(this).load(onboarding.thumbnail).into(findViewById<ImageView>(ResourceIds.player_preview))
        // first throws if no stream has type VIDEO.
        val stream = onboarding.streams.first { it.type == MediaType.VIDEO }.uri
        presenter = StreamingVideoPresenter(this, stream)
      }
    }
  }

  override fun onChannelToggled(channel: Int) {
    liveShow?.let {
      // Channels 0 to 3 map to mixer URLs 1 to 4, so channel 2 plays url_mixer_3; any other number
      // is ignored.
      val channelUrl = when (channel) {
        0 -> it.url_mixer_1
        1 -> it.url_mixer_2
        2 -> it.url_mixer_3
        3 -> it.url_mixer_4
        else -> null
      }
      channelUrl?.let {
        playChannelUrl(it)
      }
    }
  }

  override fun onChannelsCleared() {
    playMasterMix()
  }

  /**
   * Hands audio back to the video player at the stored volume, then silences and releases the
   * channel player and hides the spinner; release errors are swallowed.
   */
  fun playMasterMix() {
    Log.w("StreamingVideoActivity", "Now playing master mix")
    findViewById<ProgressBar>(ResourceIds.pb_busy).animate().alpha(0f)
    videoPlayer.setVolume(volume)
    channelPlayer?.setVolume(0f)
    channelPlaying = false
    try {
      channelPlayer?.release()
    } catch (e: Exception) {
    }
  }

  override fun onPause() {
    super.onPause()
    try {
      videoPlayer.setPlayWhenReady(false)
      videoPlayer.setVolume(0f)
      videoPlayer.release()
    } catch (e: Exception) {
    }
    try {
      channelPlayer?.setPlayWhenReady(false)
      channelPlayer?.setVolume(0f)
      channelPlayer?.release()
    } catch (ignored: Exception) {
    }
    // The channel player is gone, so the master mix is what plays on resume.
    channelPlaying = false
  }

  override fun onResume() {
    super.onResume()
    // Rebuilds the video player on each resume, because onPause released the previous one.
    presenter.view.loadUri(presenter.uri)
  }

  override fun setPlaying(playing: Boolean) {
    // Playing hides the action bar, toolbar and channel buttons; not playing brings them back.
    if (playing) {
      hideActionBar()
      pauseAudioFragment()
      findViewById<FrameLayout>(ResourceIds.toolbar_container).animate().alpha(0f).start()
    } else {
      showSystemUi()
      resumeAudioFragment()
      findViewById<FrameLayout>(ResourceIds.toolbar_container).animate().alpha(1f).start()
    }
  }

  fun playChannelUrl(uri: String) {
    // Replaces the channel player; once ready it takes over the video's volume
    try {
      channelPlayer?.release()
    } catch (e: Exception) {
    }
    channelPlayer = PlayerFactory.createSelectedPlayer(this, uri, object : Player.EventListener {
      override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        // State 3 is ExoPlayer's STATE_READY. Only the first ready channel takes the video
        // player's volume and mutes the video. Switching between channels keeps the video silent
        // and reuses the stored level, so video at 0.8 leaves each later channel at 0.8.
        if (playbackState == 3) {
          Log.w("StreamingVideoActivity", "Now playing channel url: $uri")
          if (!channelPlaying) {
            volume = videoPlayer.volume
            videoPlayer.setVolume(0f)
          }
          channelPlayer?.setVolume(volume)
          channelPlaying = true
          findViewById<ProgressBar>(ResourceIds.pb_busy).animate().alpha(0f)
        }
      }
    }, DefaultTrackSelector())
    // The spinner stays visible until the channel player reports ready.
    findViewById<ProgressBar>(ResourceIds.pb_busy).animate().alpha(1f)
  }

  fun pauseAudioFragment() {
    // The fragment exists only for live shows, hence the isInitialized check.
    if (::audioFragment.isInitialized) audioFragment.fadeOutButtons()
  }

  fun resumeAudioFragment() {
    if (::audioFragment.isInitialized) audioFragment.fadeInButtons()
  }

  override fun showLoading() {
    // Reached when the video ends (state 4 in loadUri): onboarding videos open MainActivity, while
    // anything else closes this screen.
    if (intent.getBooleanExtra("video_is_onboarding", false)) {
      startActivity(MainActivity.createIntent(this, true))
    } else {
      finish()
    }
  }

  override fun hideLoading() {
    videoPlayer.setPlayWhenReady(true)
  }

  override fun setVolume(volume: Float) {
    this.volume = volume
    // Routes the level to whichever player is audible and stores it, so playMasterMix or a channel
    // switch can reuse it.
    if (channelPlaying) {
      channelPlayer?.setVolume(volume)
    } else {
      videoPlayer.setVolume(volume)
    }
  }

  override fun loadUri(uri: String) {
    videoPlayer = PlayerFactory.createTrackPlayer(this, uri, object : Player.EventListener {
      override fun onIsLoadingChanged(isLoading: Boolean) {
        // Reaching this callback drops the preview image and, through hideLoading, calls
        // videoPlayer.setPlayWhenReady(true).
        presenter.view.hideLoading()
        findViewById<ImageView>(ResourceIds.player_preview).visibility = View.GONE
      }

      override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        // State 4 is STATE_ENDED and 3 is STATE_READY. When ready, the video's volume is stored
        // unless a channel holds the audio, since the video then sits at 0.
        if (playbackState == 4) {
          presenter.view.showLoading()
        } else if (playbackState == 3) {
          if (!channelPlaying) volume = videoPlayer.volume
          findViewById<ProgressBar>(ResourceIds.pb_busy).animate().alpha(0f)
        }
      }
    }, DefaultTrackSelector())
    // The PlayerView gets no built-in controls; taps on the surface drive the presenter instead.
    findViewById<PlayerView>(ResourceIds.player_view).setUseController(false)
    findViewById<PlayerView>(ResourceIds.player_view).setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
    findViewById<PlayerView>(ResourceIds.player_view).setPlayer(videoPlayer)
    videoPlayer.setVideoSurfaceView(findViewById<SurfaceView>(ResourceIds.surfaceview))
    findViewById<SurfaceView>(ResourceIds.surfaceview).setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View?) {
        // A tap flips the presenter's playing flag and shows or hides the chrome to match.
        presenter.playing = !presenter.playing
        presenter.view.setPlaying(presenter.playing)
      }
    })
    findViewById<SurfaceView>(ResourceIds.surfaceview).setOnLongClickListener(object : View.OnLongClickListener {
      override fun onLongClick(view: View?): Boolean {
        presenter.onStop()
        return true
      }
    })
  }

}
