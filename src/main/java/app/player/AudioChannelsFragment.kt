/*
 * Shows four channel toggle buttons and turns each tap into onChannelToggled with the button's
 * index, or onChannelsCleared, on the listener given to setListener. The isolate_only argument,
 * written by newInstance and read on every click, chooses between one checked button at a time and
 * many. onCreateView fills toggleButtons, so fadeInButtons and fadeOutButtons may only be called
 * after it. The buttons start transparent and only appear through fadeInButtons, while
 * onViewCreated fades in the container around them.
 */
package app.player

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ToggleButton
import androidx.fragment.app.Fragment
import app.util.Prefs
import com.richiehawtin.closer.R
import kotlinx.android.synthetic.main.frag_audio_channels.*

/**
 * A View for managing toggle buttons
 */
class AudioChannelsFragment : Fragment(), AudioChannelsView {

    // Null until setListener is called; every callback uses ?. so taps with no listener only
    // change checked states.
    private var listener: AudioChannelListener? = null

    // Order sets the index sent to onChannelToggled: 0 decks, 1 synths, 2 effects, 3 drums.
    private lateinit var toggleButtons: Array<ToggleButton>

    fun fadeOutButtons() {
        toggleButtons.forEach {
            // When the fade ends, the button is set to GONE, so it takes no space and gets no
            // taps.
            it.animate().alpha(0f).withEndAction(HideButtonRunnable(it))
        }
    }

    fun fadeInButtons() {
        toggleButtons.forEach {
            // Set before animating because a button made GONE by HideButtonRunnable would
            // otherwise never show the fade.
            it.visibility = View.VISIBLE
            it.animate().alpha(1f)
        }
    }

    /**
     * Factory that creates an AudioChannelsFragment with the isolate_only flag
     */
    companion object ChannelsFragmentFactory {
        fun newInstance(isolateOnly: Boolean): AudioChannelsFragment {
            val fragment = AudioChannelsFragment()
            val args = Bundle()
            args.putBoolean("isolate_only", isolateOnly)
            fragment.arguments = args
            return fragment
        }
    }

    class HideButtonRunnable(private val button: ToggleButton) : Runnable {
        override fun run() {
            button.visibility = View.GONE
        }
    }

    fun setListener(listener: AudioChannelListener?) {
        this.listener = listener
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.frag_audio_channels, parent, false)

        // Setup toggle buttons
        toggleButtons = arrayOf(
            view.findViewById(R.id.toggle_channel1) as ToggleButton,
            view.findViewById(R.id.toggle_channel2) as ToggleButton,
            view.findViewById(R.id.toggle_channel3) as ToggleButton,
            view.findViewById(R.id.toggle_channel4) as ToggleButton
        )

        // set labels and text
        toggleButtons[0].apply {
            // text, textOn and textOff hold the same string, so the label does not change with the
            // checked state.
            text = getString(R.string.audio_decks)
            textOn = getString(R.string.audio_decks)
            textOff = getString(R.string.audio_decks)
        }
        toggleButtons[1].apply {
            text = getString(R.string.audio_synths)
            textOn = getString(R.string.audio_synths)
            textOff = getString(R.string.audio_synths)
        }
        toggleButtons[2].apply {
            text = getString(R.string.audio_effects)
            textOn = getString(R.string.audio_effects)
            textOff = getString(R.string.audio_effects)
        }
        toggleButtons[3].apply {
            text = getString(R.string.audio_drums)
            textOn = getString(R.string.audio_drums)
            textOff = getString(R.string.audio_drums)
        }

        // always show buttons?
        val alwaysShowButtons = Prefs.getBoolean("pref_key_mixer_overlay", false)

        // Show buttons initially
        var visibility: Int = View.GONE
        // With the pref off, the buttons keep the visibility from the layout; either way they stay
        // transparent because of the alpha set below.
        if(alwaysShowButtons) {
            visibility = View.VISIBLE
            toggleButtons.forEach {
                it.visibility = visibility
            }
        }

        toggleButtons.forEach {
            it.alpha = 0f
        }
        val clickListener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                // ToggleButton has already flipped the tapped button's checked state before
                // onClick runs, so the checks below see the state after the tap.
                val index: Int = toggleButtons.indexOf(v)
                val args: Bundle = arguments ?: Bundle()
                val isIsolateOnly: Boolean = args.getBoolean("isolate_only", false)
                // Isolate mode: if the tap unchecked the only checked button, all are cleared;
                // otherwise only the tapped one stays checked. Example: 1 checked, tap 3 gives 1
                // and 3 checked, then 1 is unchecked and onChannelToggled(3) is called.
                if (isIsolateOnly) {
                    val isAnyChecked = toggleButtons.any { it.isChecked }
                    if(!isAnyChecked) {
                        listener?.onChannelsCleared()
                        toggleButtons.forEach {
                            it.isChecked = false
                        }
                    } else {
                        toggleButtons.forEach {
                            it.isChecked = it == v
                        }
                        listener?.onChannelToggled(index)
                    }
                } else {
                    // Multi mode: reaching all four checked, or none, resets every button and
                    // reports onChannelsCleared; any other tap reports the tapped index, checked
                    // or unchecked. Example: 0, 1 and 2 checked, tap 3, all cleared.
                    val isAllChecked = toggleButtons.all { it.isChecked }
                    if (isAllChecked) {
                        listener?.onChannelsCleared()
                        toggleButtons.forEach {
                            it.isChecked = false
                        }
                    } else {
                        val isAnyChecked = toggleButtons.any { it.isChecked }
                        if(!isAnyChecked) {
                            listener?.onChannelsCleared()
                            toggleButtons.forEach {
                                it.isChecked = false
                            }
                        } else {
                            listener?.onChannelToggled(index)
                        }
                    }
                }
            }
        }
        toggleButtons.forEach {
            it.setOnClickListener(clickListener)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Full alpha over 3000 ms after a 5000 ms delay; buttons inside stay at their own alpha.
        toggle_container.animate().alpha(1f)
            .setStartDelay(5000)
            .setDuration(3000)
            .start()
    }
}
