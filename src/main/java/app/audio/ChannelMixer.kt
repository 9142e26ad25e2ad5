/*
 * Remaps four interleaved 16-bit PCM channels so each disabled channel is filled from its stereo
 * partner, or from channel 0 when the partner is also off. setEnabledChannels turns the four flags
 * into a channel map and calls configure, flushing when that returns true. queueInput then copies
 * each input frame through the map into a reused direct buffer, which becomes the output.
 */
package app.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

class ChannelMixer : ChannelMapAudioProcessor() {
    var enabledChannels = booleanArrayOf(false, false, false, false)
        private set

    init {
        enabledChannels[0] = true
        setEnabledChannels(enabledChannels)
    }

    fun setEnabledChannels(enabledChannels: BooleanArray) {
        if (enabledChannels.size != 4) {
            throw IllegalArgumentException("List of enabled channels should be of length 4")
        }

        this.enabledChannels = enabledChannels

        // Example: flags [false, false, false, true] give the map [0, 0, 3, 3], and [true, false,
        // true, false] give [0, 0, 2, 2].
        this.channelMap = this.enabledChannels.mapIndexed { index, it ->
            // Figuring out the paired stereo channel
            // nextChannel: 0->1, 1->0, 2->3, 3->2
            val nextChannel = when (index) {
                0 -> 1
                1 -> 0
                2 -> 3
                3 -> 2
                else -> 0
            }

            // An enabled channel maps to itself; a disabled one takes its pair
            // if that is enabled, otherwise channel 0
            if (it) index else if (enabledChannels[nextChannel]) nextChannel else 0
        }.toIntArray()

        // TODO: remove magic numbers
        if (this.configure(44100, 4, 2)) {
            this.flush()
        }
    }

    override fun reset() {
        // With every flag false, every map entry falls back to 0.
        setEnabledChannels(booleanArrayOf(false, false, false, false))
    }

    override fun queueInput(buffer: ByteBuffer) {
        // Read available 16 bit samples from the input buffer.
        val count = buffer.limit() - buffer.position()

        // A frame is channelCount two-byte samples, so 16 bytes at 4 channels is 2 frames, and a
        // 4-entry map then needs 16 output bytes.
        val numOutputFrames = count / (channelCount * 2)

        val size = numOutputFrames * lastChannelMap.size * 2

        if (inputBuffer.capacity() < size) {
            inputBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder())
        } else {
            inputBuffer.clear()
        }

        var position = buffer.position()

        while (position < buffer.limit()) {
            for (channelIndex in lastChannelMap) {
                if (this.enabledChannels[channelIndex]) {
                    // This is an absolute read at the channel's offset in the current frame, so
                    // the input position stays put until it is moved to the limit below.
                    inputBuffer.putShort(buffer.getShort(position + channelIndex * 2))
                } else {
                    inputBuffer.putShort(0)
                }
            }
            position += channelCount * 2
        }
        buffer.position(buffer.limit())
        inputBuffer.flip()
        outputBuffer = inputBuffer
    }
}
