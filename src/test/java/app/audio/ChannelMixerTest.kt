/*
 * Checks ChannelMixer on 4-channel 16-bit input. It covers how the enabled-channel flags become
 * the channel map, what queueInput writes for each setting, and that a flag array of the wrong
 * length is refused.
 */
package app.audio

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.audio.AudioProcessor.AudioFormat
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class ChannelMixerTest {
    private val mixer = ChannelMixer()

    /**
     * Stops Koin after each test so that no Koin context carries over into the next one.
     */
    @After fun tearDown() { stopKoin() }

    /**
     * Builds four flags that are true at the given channel indexes; for example, flags(1, 2) is
     * false, true, true, false.
     */
    private fun flags(vararg on: Int) = BooleanArray(4) { it in on }

    /** Two 4-channel frames: channel c holds 10 * (c + 1), plus the frame index. */
    private fun mix(): List<Short> {
        val input = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder())
        // Frame 0 holds 10, 20, 30, 40 and frame 1 holds 11, 21, 31, 41, so each output sample
        // shows which input channel and frame it came from.
        for (frame in 0..1) for (c in 0..3) input.putShort((10 * (c + 1) + frame).toShort())
        input.flip()
        mixer.queueInput(input)
        assertEquals(16, input.position())
        val out = mixer.getOutput()
        return List(out.remaining() / 2) { out.short }
    }

    @Test
    fun mapsChannelsToTheirPairOrChannelZero() {
        assertArrayEquals(intArrayOf(0, 0, 0, 0), mixer.channelMap)
        mixer.setEnabledChannels(flags(1, 2))
        // A disabled channel takes its enabled pair. Here channels 0 and 3 are off, so channel 0
        // copies channel 1 and channel 3 copies channel 2.
        assertArrayEquals(intArrayOf(1, 1, 2, 2), mixer.channelMap)
        mixer.setEnabledChannels(flags(0, 3))
        assertArrayEquals(intArrayOf(0, 0, 3, 3), mixer.channelMap)
        mixer.setEnabledChannels(flags(0, 1, 2))
        assertArrayEquals(intArrayOf(0, 1, 2, 2), mixer.channelMap)
    }

    @Test
    fun writesEnabledChannelsAndSilencesTheRest() {
        assertEquals(4, mixer.configure(AudioFormat(8000, 4, C.ENCODING_PCM_16BIT)).channelCount)
        assertEquals(listOf<Short>(10, 10, 10, 10, 11, 11, 11, 11), mix())
        mixer.setEnabledChannels(flags(1, 2))
        assertEquals(listOf<Short>(20, 20, 30, 30, 21, 21, 31, 31), mix())
        mixer.setEnabledChannels(flags(1))
        assertEquals(listOf<Short>(20, 20, 0, 0, 21, 21, 0, 0), mix())
        mixer.reset()
        assertEquals(List<Short>(8) { 0 }, mix())
    }

    @Test(expected = IllegalArgumentException::class)
    fun refusesOtherThanFourFlags() {
        mixer.setEnabledChannels(BooleanArray(2))
    }
}
