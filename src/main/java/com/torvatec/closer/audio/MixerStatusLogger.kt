/*
 * Logs each change in the mixer player's play state under the AudioService tag.
 */
package com.torvatec.closer.audio

import android.util.Log

import com.google.android.exoplayer2.Player

internal class MixerStatusLogger : Player.EventListener {
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        Log.i("AudioService", "Mixer status: $playWhenReady, $playbackState")
    }
}
