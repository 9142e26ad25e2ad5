package com.torvatec.closer.audio

import android.util.Log

import c.g.a.a.n0

/**
 * Only writes to the log; this listener never acts on the mixer player.
 */
internal class MixerStatusLogger : n0.b {
    override fun a(playWhenReady: Boolean, playbackState: Int) {
        Log.i("AudioService", "Mixer status: $playWhenReady, $playbackState")
    }
}
