package app.player

import android.content.Context
import android.net.Uri
import app.audio.ChannelMixer
import c.g.a.a.e1.r
import c.g.a.a.e1.u
import c.g.a.a.g1.d_2
import c.g.a.a.g1.k_2
import c.g.a.a.i1.a0
import c.g.a.a.i1.j_2
import c.g.a.a.i1.m
import c.g.a.a.i1.q
import c.g.a.a.i1.s
import c.g.a.a.i1.t
import c.g.a.a.j1.d0
import c.g.a.a.j1.n
import c.g.a.a.n0
import c.g.a.a.o
import c.g.a.a.p
import c.g.a.a.t0
import c.g.a.a.v
import com.torvatec.closer.data.Media
import com.torvatec.closer.data.Show
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.richiehawtin.closer.R
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Remote, local, raw-resource and URL players are all built here; every player in this file is
 * released by its caller, not here.
 */
object PlayerFactory {

    private fun createMediaSource(context: Context, media: Media): r {
        // Remote media always takes the progressive path, even when the URI ends in .m3u8.
        assert(media.uri.isNotEmpty())
        return createProgressiveSource(context, media.uri)
    }

    private fun createProgressiveSource(context: Context, uri: String): r {
        val dataSourceFactory = q(context, d0.a(context, context.getString(R.string.app_name)))
        // Every call builds a new data source factory from the app name, so no HTTP state is
        // shared between sources.
        return r(Uri.parse(uri), dataSourceFactory, c.g.a.a.a1.e_2(), t(), null, 1048576, null, null)
    }

    private fun createHlsSource(context: Context, uri: String): u {
        // HLS requests use the user_agent string while progressive ones use app_name, so servers
        // see different agents.
        val dataSourceFactory = s(d0.a(context, context.getString(R.string.user_agent)), null)
        return HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(uri))
    }

    private fun createDefaultSource(uri: String): u
            = r(Uri.parse(uri), c.g.a.a.z0.a.b(), c.g.a.a.a1.e_2(), t(), null, 1048576, null, null)

    private fun createSource(dataSource: j_2, dataSpec: m): r {
        // The data source is opened here and handed out as the only instance of the factory.
        dataSource.a(dataSpec)
        val extractorsFactory = c.g.a.a.a1.e_2()
        extractorsFactory.a(true)
        val factory = SingleDataSourceFactory(dataSource)
        val loadErrorPolicy = t()
        c.g.a.a.j1.e_2.c(true)
        return r(dataSource.a(), factory, extractorsFactory, loadErrorPolicy, null, 1048576, null, null)
    }

    fun createRawResourceSource(context: Context, sound: Int): r {
        val dataSpec = m(Uri.parse("rawresource:///$sound"))
        return createSource(a0(context), dataSpec)
    }

    fun createLocalSource(context: Context, media: Media, show: Show): r {
        val dataSpec = m(media.getLocalUri(context, show))
        // Each call creates its own data source, so two local sources never share one opened
        // stream.
        return createSource(c.g.a.a.i1.u(), dataSpec)
    }

    fun createAudioPlayer(context: Context, show: Show, audio: Media, channelMixer: ChannelMixer?, remote: Boolean, mediaSource: r?): t0 {
        val trackSelector = d_2()
        // A supplied mediaSource wins; remote and media are then not used to pick the source.
        val source = mediaSource
            ?: if (remote) createMediaSource(context, audio)
            else createLocalSource(context, audio, show)
        val player = when (channelMixer) {
            // Without a mixer the default renderers are used; with one, the mixer is the only
            // renderer the factory yields.
            null -> e.a.a.b.a.a(context, v(context), trackSelector)
            else -> {
                val renderersFactory = SelectorRenderersFactory(channelMixer, context, context)
                e.a.a.b.a.a(context, renderersFactory, trackSelector)
            }
        }
        player.a(source, true, true)
        val parameters = d_2.d_3()
        player.F()
        // Every index where player.b(i) returns 2 is flagged in the parameters, which then replace
        // the selector's.
        for (i in 0 until player.c_4.c_4.size) {
            if (player.b(i) == 2)
                parameters.a(i, true)
        }
        trackSelector.a(parameters)
        // Applies the audio attributes to the audio renderers and notifies the analytics listeners.
        val audioAttributes = c.g.a.a.w0.i_2(2, 0, 1, null)
        player.F()
        if (!d0.a(player.z, audioAttributes)) {
            player.z = audioAttributes
            val rs = player.b
            for (rAudio in rs) {
                // Only renderers whose e_4 is 1 get the attributes; all others are left untouched.
                if ((rAudio as p).e_4 != 1) continue
                val messages = player.c_4.a(rAudio)
                messages.a(3)
                c.g.a.a.j1.e_2.c(!messages.j)
                messages.e = audioAttributes
                messages.d()
            }
            val listeners = player.g as CopyOnWriteArraySet<c.g.a.a.v0.a>
            for (listener in listeners) {
                listener.g()
                val listListener = listener.e
                for (b2 in listListener) {
                    val s2 = b2
                    s2.n()
                }
            }
        }
        // Re-evaluates audio focus for the new audio usage.
        val audioFocusManager = player.n_2
        val playWhenReady = player.l()
        val playbackState = player.p()
        var focusGainToUse: Int
        // Focus is recomputed only when the attributes differ from those the manager already
        // holds.
        if (!d0.a(audioFocusManager.d, audioAttributes)) {
            audioFocusManager.d = audioAttributes
            audioFocusManager.f = when (audioAttributes.c) {
                0 -> {
                    n.d("AudioFocusManager",
                            "Specify a proper usage in the audio attributes for audio focus handling. Using AUDIOFOCUS_GAIN by default.")
                    1
                }
                1, 14 -> 1
                2, 4 -> 2
                3 -> 0
                // Usage 11 maps to gain 2 when attribute a is 1, otherwise to 3.
                11 -> if (audioAttributes.a == 1) 2 else 3
                5, 6, 7, 8, 9, 10, 12, 13 -> 3
                // Usage 16 gives 4 only when d0.a_4 is at least 19; below that it falls back to 2.
                16 -> if (d0.a_4 >= 19) 4 else 2
                else -> {
                    n.d("AudioFocusManager", "Unidentified audio usage: ${audioAttributes.c}")
                    0
                }
            }
            val focusGain = audioFocusManager.f
            c.g.a.a.j1.e_2.a(focusGain == 1 || focusGain == 0,
                    "Automatic handling of audio focus is only available for USAGE_MEDIA and USAGE_GAME.")
            // While playback is wanted in state 2 or 3, focus is requested at once and the
            // fallback below is skipped.
            if (playWhenReady && (playbackState == 2 || playbackState == 3)) {
                focusGainToUse = audioFocusManager.a()
                player.a(player.l(), focusGainToUse)
                player.a(true)
                return player
            }
        }
        // -1 is kept when nothing is wanted; state 1 with playWhenReady forces 1 without asking
        // the manager.
        focusGainToUse = -1
        if (playbackState == 1) {
            if (playWhenReady) focusGainToUse = 1
        } else if (playWhenReady) {
            focusGainToUse = audioFocusManager.a()
        }
        player.a(player.l(), focusGainToUse)
        player.a(true)
        return player
    }

    fun createSelectedPlayer(context: Context, uri: String, listener: n0.b?, selector: d_2): t0 {
        val player = e.a.a.b.a.a(context, selector)
        player.F()
        player.c_4.h.addIfAbsent(o.a(listener))
        // The rtmp prefix is tested first, so an rtmp URI ending in .m3u8 still takes the default
        // source; an HLS URL with a query string after .m3u8 falls to the progressive branch.
        if (uri.startsWith("rtmp://")) {
            player.a(createDefaultSource(uri), true, true)
        } else if (uri.endsWith(".m3u8")) {
            // Only the HLS source is passed false as the last argument; the other two get true.
            player.a(createHlsSource(context, uri), true, false)
        } else player.a(createProgressiveSource(context, uri), true, true)
        val parameters = d_2.d_3()
        player.F()
        for (i in 0 until player.c_4.c_4.size) {
            if (player.b(i) == 2)
                parameters.a(i, true)
        }
        selector.a(parameters)
        player.a(true)
        return player
    }

    fun createTrackPlayer(context: Context, uri: String, listener: n0.b?, trackSelector: k_2): t0 {
        val player = e.a.a.b.a.a(context, trackSelector)
        player.F()
        player.c_4.h.addIfAbsent(o.a(listener))
        if (uri.startsWith("rtmp://")) {
            player.a(createDefaultSource(uri), true, true)
        } else if (uri.endsWith(".m3u8")) {
            player.a(createHlsSource(context, uri), true, false)
        } else player.a(createProgressiveSource(context, uri), true, true)
        // Unlike the selected player, this one is created paused and its track parameters are left
        // as they are.
        player.a(false)
        return player
    }

    /**
     * Every a() call returns the same instance, so all requests share one already opened source.
     */
    class SingleDataSourceFactory(private val dataSource: j_2) : j_2.a {
        override fun a(): j_2 {
            return dataSource
        }
    }

    class SelectorRenderersFactory(private val channelMixer: ChannelMixer, ownerContext: Context, context: Context) : v(context) {
        override fun a(): Array<c.g.a.a.w0.m> {
            // Each call returns a new one-element array holding the same mixer instance.
            return arrayOf<c.g.a.a.w0.m>(channelMixer)
        }
    }

}
