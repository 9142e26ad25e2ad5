package app.player

import android.content.Context
import android.net.Uri
import app.audio.ChannelMixer
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.audio.AudioCapabilities
import com.google.android.exoplayer2.audio.AudioProcessor
import com.google.android.exoplayer2.audio.AudioSink
import com.google.android.exoplayer2.audio.DefaultAudioSink
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.google.android.exoplayer2.util.Util
import com.torvatec.closer.data.Media
import com.torvatec.closer.data.Show
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.richiehawtin.closer.R

object PlayerFactory {

    /**
     * Remote path for createAudioPlayer: the media's uri string is streamed progressively through
     * the default data source stack.
     */
    private fun createMediaSource(context: Context, media: Media): ProgressiveMediaSource {
        assert(media.uri.isNotEmpty())
        return createProgressiveSource(context, media.uri)
    }

    private fun createProgressiveSource(context: Context, uri: String): ProgressiveMediaSource {
        // The user agent is built from the app_name string, and DefaultDataSourceFactory chooses
        // file, asset, content or HTTP access from the URI's scheme.
        val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getString(R.string.app_name)))
        return createProgressiveSource(Uri.parse(uri), dataSourceFactory, DefaultExtractorsFactory(), DefaultLoadErrorHandlingPolicy())
    }

    /**
     * Shared tail of every progressive source: the extractors factory detects the container
     * format, the policy decides load retries, and the loading check interval stays at the library
     * default.
     */
    private fun createProgressiveSource(uri: Uri, factory: DataSource.Factory, extractorsFactory: DefaultExtractorsFactory,
                                        loadErrorPolicy: DefaultLoadErrorHandlingPolicy): ProgressiveMediaSource
            = ProgressiveMediaSource.Factory(factory, extractorsFactory).setLoadErrorHandlingPolicy(loadErrorPolicy)
            .setContinueLoadingCheckIntervalBytes(ProgressiveMediaSource.DEFAULT_LOADING_CHECK_INTERVAL_BYTES).createMediaSource(MediaItem.fromUri(uri))

    private fun createHlsSource(context: Context, uri: String): MediaSource {
        // HLS playlists and segments go only over HTTP here, with the user_agent string; the null
        // argument means no transfer listener is attached.
        val dataSourceFactory = DefaultHttpDataSourceFactory(Util.getUserAgent(context, context.getString(R.string.user_agent)), null)
        return HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
    }

    /**
     * RTMP streams still get progressive extraction; only the data layer differs from other URIs.
     */
    private fun createDefaultSource(uri: String): MediaSource
            = createProgressiveSource(Uri.parse(uri), RtmpDataSourceFactory(), DefaultExtractorsFactory(), DefaultLoadErrorHandlingPolicy())

    private fun createSource(dataSource: DataSource, dataSpec: DataSpec): ProgressiveMediaSource {
        // The data source is opened here and handed out as the only instance of the factory.
        dataSource.open(dataSpec)
        val extractorsFactory = DefaultExtractorsFactory()
        // Lets seeking work in constant-bitrate files without an index, such as many MP3s, by
        // estimating the byte offset from the bitrate.
        extractorsFactory.setConstantBitrateSeekingEnabled(true)
        val factory = SingleDataSourceFactory(dataSource)
        val loadErrorPolicy = DefaultLoadErrorHandlingPolicy()
        // The URI is read after open because DataSource.getUri reports the opened resource and may
        // be null before open, which would make the !! throw.
        return createProgressiveSource(dataSource.uri!!, factory, extractorsFactory, loadErrorPolicy)
    }

    fun createRawResourceSource(context: Context, sound: Int): ProgressiveMediaSource {
        val dataSpec = DataSpec(Uri.parse("rawresource:///$sound"))
        return createSource(RawResourceDataSource(context), dataSpec)
    }

    fun createLocalSource(context: Context, media: Media, show: Show): ProgressiveMediaSource {
        val dataSpec = DataSpec(media.getLocalUri(context, show))
        // The file is opened right away inside createSource, so a missing local file fails here
        // rather than later during playback.
        return createSource(FileDataSource(), dataSpec)
    }

    fun createAudioPlayer(context: Context, show: Show, audio: Media, channelMixer: ChannelMixer?, remote: Boolean, mediaSource: ProgressiveMediaSource?): SimpleExoPlayer {
        val trackSelector = DefaultTrackSelector()
        // Choice of source: a supplied mediaSource wins. If it is null, remote true streams
        // audio.uri and remote false opens the local file for the show.
        val source = mediaSource
            ?: if (remote) createMediaSource(context, audio)
            else createLocalSource(context, audio, show)
        val player = when (channelMixer) {
            // Without a mixer the default renderers are used; with one, the mixer is the only
            // audio processor the factory's audio sink adds.
            null -> SimpleExoPlayer.Builder(context, DefaultRenderersFactory(context)).setTrackSelector(trackSelector).build()
            else -> {
                val renderersFactory = SelectorRenderersFactory(channelMixer, context, context)
                SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).build()
            }
        }
        // With both flags true, playback starts at the default position with no timeline or
        // manifest kept from before.
        player.prepare(source, true, true)
        val parameters = DefaultTrackSelector.ParametersBuilder()
        // Every video renderer is disabled in the parameters, which then replace the selector's.
        for (i in 0 until player.rendererCount) {
            if (player.getRendererType(i) == C.TRACK_TYPE_VIDEO)
                parameters.setRendererDisabled(i, true)
        }
        trackSelector.setParameters(parameters)
        // Applies the audio attributes to the audio renderers and notifies the analytics listeners.
        val audioAttributes = AudioAttributes.Builder().setContentType(C.CONTENT_TYPE_MUSIC).setFlags(0).setUsage(C.USAGE_MEDIA).build()
        // Re-evaluates audio focus for the new audio usage.
        player.setAudioAttributes(audioAttributes, true)
        // Playback begins as soon as the source has buffered enough.
        player.playWhenReady = true
        return player
    }

    fun createSelectedPlayer(context: Context, uri: String, listener: Player.EventListener, selector: DefaultTrackSelector): SimpleExoPlayer {
        val player = SimpleExoPlayer.Builder(context).setTrackSelector(selector).build()
        player.addListener(listener)
        if (uri.startsWith("rtmp://")) {
            player.prepare(createDefaultSource(uri), true, true)
        } else if (uri.endsWith(".m3u8")) {
            player.prepare(createHlsSource(context, uri), true, false)
        } else player.prepare(createProgressiveSource(context, uri), true, true)
        val parameters = DefaultTrackSelector.ParametersBuilder()
        for (i in 0 until player.rendererCount) {
            if (player.getRendererType(i) == C.TRACK_TYPE_VIDEO)
                parameters.setRendererDisabled(i, true)
        }
        // Video renderers are switched off on the caller's selector, so this player renders no
        // video even when the stream carries it.
        selector.setParameters(parameters)
        player.playWhenReady = true
        return player
    }

    /**
     * Same source choice as createSelectedPlayer, but video renderers stay enabled and the player
     * waits paused until the caller starts it.
     */
    fun createTrackPlayer(context: Context, uri: String, listener: Player.EventListener, trackSelector: TrackSelector): SimpleExoPlayer {
        val player = SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build()
        player.addListener(listener)
        if (uri.startsWith("rtmp://")) {
            player.prepare(createDefaultSource(uri), true, true)
        } else if (uri.endsWith(".m3u8")) {
            player.prepare(createHlsSource(context, uri), true, false)
        } else player.prepare(createProgressiveSource(context, uri), true, true)
        player.playWhenReady = false
        return player
    }

    /**
     * Every createDataSource() call returns the same instance, so all requests share one already
     * opened source.
     */
    class SingleDataSourceFactory(private val dataSource: DataSource) : DataSource.Factory {
        override fun createDataSource(): DataSource {
            return dataSource
        }
    }

    /**
     * Keeps all default renderers and replaces only the audio sink, so every decoded audio buffer
     * passes through channelMixer before output.
     */
    class SelectorRenderersFactory(private val channelMixer: ChannelMixer, ownerContext: Context, context: Context) : DefaultRenderersFactory(context) {
        override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean,
                                    enableOffload: Boolean): AudioSink? {
            // Each call returns a sink with a new one-element array holding the same mixer instance.
            return DefaultAudioSink(AudioCapabilities.getCapabilities(context), arrayOf<AudioProcessor>(channelMixer))
        }
    }

}
