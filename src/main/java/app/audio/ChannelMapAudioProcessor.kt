package app.audio

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.audio.AudioProcessor
import java.nio.ByteBuffer

/**
 * Base of ChannelMixer: an ExoPlayer AudioProcessor for 16-bit PCM whose output frame has one
 * sample per entry of the channel map. configure(rate, channels, encoding) takes channelMap into
 * use as lastChannelMap and says whether anything changed; subclasses fill outputBuffer in
 * queueInput.
 */
abstract class ChannelMapAudioProcessor : AudioProcessor {
    /** Map set by the subclass; taken into use by the next configure. */
    var channelMap: IntArray = IntArray(0)
    /** Map in use: output channel i takes input channel lastChannelMap[i]. */
    protected var lastChannelMap: IntArray = IntArray(0)
    protected var sampleRate = 0
    protected var channelCount = 0
    protected var inputBuffer: ByteBuffer = AudioProcessor.EMPTY_BUFFER
    protected var outputBuffer: ByteBuffer = AudioProcessor.EMPTY_BUFFER
    private var inputEnded = false

    fun configure(sampleRate: Int, channelCount: Int, encoding: Int): Boolean {
        if (encoding != C.ENCODING_PCM_16BIT) {
            throw AudioProcessor.UnhandledAudioFormatException(AudioProcessor.AudioFormat(sampleRate, channelCount, encoding))
        }
        val changed = !channelMap.contentEquals(lastChannelMap) ||
                sampleRate != this.sampleRate || channelCount != this.channelCount
        lastChannelMap = channelMap.copyOf()
        this.sampleRate = sampleRate
        this.channelCount = channelCount
        return changed
    }

    override fun configure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        configure(inputAudioFormat.sampleRate, inputAudioFormat.channelCount, inputAudioFormat.encoding)
        if (lastChannelMap.any { it >= channelCount }) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        return AudioProcessor.AudioFormat(sampleRate, lastChannelMap.size, C.ENCODING_PCM_16BIT)
    }

    override fun isActive(): Boolean = channelCount != 0

    override fun queueEndOfStream() {
        inputEnded = true
    }

    override fun getOutput(): ByteBuffer {
        val output = outputBuffer
        outputBuffer = AudioProcessor.EMPTY_BUFFER
        return output
    }

    override fun isEnded(): Boolean = inputEnded && !outputBuffer.hasRemaining()

    override fun flush() {
        outputBuffer = AudioProcessor.EMPTY_BUFFER
        inputEnded = false
    }
}
