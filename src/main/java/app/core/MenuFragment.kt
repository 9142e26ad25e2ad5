/*
 * Shows a menu with six list entries, each able to show a second line, plus four switches backed
 * by boolean preferences. onViewCreated fills MenuAdapter from two index-aligned label lists, then
 * fades in the switches and caption after the list positions. It then wires the handlers: tapping
 * an entry either goes back or starts an activity, chosen by position alone. Each switch is loaded
 * from Prefs before its ToggleListener is attached, and that listener writes changes back under
 * the same key.
 */
package app.core

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.util.Prefs
import com.torvatec.closer.about.AboutActivity
import com.torvatec.closer.about.AboutCloserActivity
import com.torvatec.closer.onboarding.TutorialActivity
import com.torvatec.closer.show_list.ShowListActivity
import com.torvatec.closer.upcoming_shows.UpcomingShowsActivity
import com.richiehawtin.closer.R
import kotlinx.android.synthetic.main.fragment_menu.*

class MenuFragment : Fragment() {
    // Assigned in onViewCreated. Because it is lateinit, reading it before then throws.
    private lateinit var adapter: MenuAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_menu, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The click listener below works by index into this list. Reordering it without changing
        // the when branches opens the wrong screen.
        val mainOptions: ArrayList<String> = arrayListOf(
                getString(R.string.nav_home),
                getString(R.string.nav_watch_shows),
                getString(R.string.nav_upcoming_show),
                getString(R.string.nav_close),
                getString(R.string.nav_about),
                getString(R.string.nav_tutorial)
        )
        // Aligned by index with mainOptions. The empty strings give entries 0, 4 and 5 a blank
        // second line. Both lists must stay the same length, because getView indexes both by
        // position.
        val secondaryOptions: ArrayList<String> = arrayListOf(
                "",
                getString(R.string.nav_watch_shows_2),
                getString(R.string.nav_upcoming_show_2),
                getString(R.string.nav_close_2),
                "",
                ""
        )


        // mainOptions is passed both as the titles and as the items ArrayAdapter counts. That
        // gives six rows, so titles[position] always exists.
        adapter = MenuAdapter(
                mainOptions,
                secondaryOptions,
                view, view.context,
                R.layout.li_menu_option,
                R.id.tv_title,
                mainOptions
        )
        lv_menu_options.adapter = adapter

        // optionLength is 6, so the delays below continue after the list. sw_track_overlay starts
        // at 6 × 100 = 600 ms and sw_downloading at 10 × 100 = 1000 ms.
        val optionLength = mainOptions.size

        lv_menu_options.viewTreeObserver.addOnPreDrawListener(MenuOptionsPreDrawListener(this))

        fadeInView(sw_track_overlay, optionLength)
        fadeInView(sw_mixer_overlay, optionLength + 1)
        fadeInView(tv_caption_mobdata, optionLength + 2)
        fadeInView(sw_streaming, optionLength + 3)
        fadeInView(sw_downloading, optionLength + 4)

        lv_menu_options.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                when (position) {
                    0 -> {
                        activity?.onBackPressed()
                    }
                    1 -> {
                        val intent = Intent(activity, ShowListActivity::class.java)
                        startActivity(intent)
                    }
                    2 -> {
                        val intent = Intent(activity, UpcomingShowsActivity::class.java)
                        startActivity(intent)
                    }
                    3 -> {
                        val intent = Intent(activity, AboutCloserActivity::class.java)
                        startActivity(intent)
                    }
                    4 -> {
                        val intent: Intent = Intent(activity, AboutActivity::class.java)
                        startActivity(intent)
                    }
                    5 -> {
                        val intent: Intent = Intent(activity, TutorialActivity::class.java)
                        startActivity(intent)
                    }
                    else -> {
                        // Cannot be reached while the adapter holds six items, whose positions are
                        // 0 to 5.
                        Log.wtf("MenuFragment", "onViewCreated: Index out of bounds")
                    }
                }
            }

        }

        bt_close.setOnClickListener {
            activity?.onBackPressed()
        }

        // Switches get their stored values before their listeners are attached, so these
        // assignments do not write back to Prefs. A missing key reads as off.
        sw_track_overlay.isChecked = Prefs.getBoolean("pref_key_track_overlay", false)
        sw_mixer_overlay.isChecked = Prefs.getBoolean("pref_key_mixer_overlay", false)
        sw_streaming.isChecked = Prefs.getBoolean("pref_key_streaming_data", false)
        sw_downloading.isChecked = Prefs.getBoolean("pref_key_downloading_data", false)
        sw_track_overlay.setOnCheckedChangeListener(ToggleListener.trackOverlayListener)
        sw_mixer_overlay.setOnCheckedChangeListener(ToggleListener.mixerOverlayListener)
        sw_streaming.setOnCheckedChangeListener(ToggleListener.streamingListener)
        sw_downloading.setOnCheckedChangeListener(ToggleListener.downloadingListener)
    }


    // Fades the view in, delayed according to its position in the menu.
    internal fun fadeInView(view: View, i: Int) {
        view.alpha = 0F
        // Each fade lasts 300 ms after a delay of i × 100 ms. For example, i = 7 starts at 700 ms
        // and is fully visible at 1000 ms.
        view.animate()
            .alpha(1F)
            .setDuration(300L)
            .setStartDelay((i * 100).toLong())
            .start()
    }

    companion object Factory {
        fun create(): MenuFragment = MenuFragment()
    }

    // index selects the preference key that a switch writes. Indices 0 to 3 map to the same keys
    // onViewCreated reads, so any key change must be made in both places.
    class ToggleListener(val index: Int): CompoundButton.OnCheckedChangeListener {
        companion object {
            val trackOverlayListener = ToggleListener(0)
            val mixerOverlayListener = ToggleListener(1)
            val streamingListener = ToggleListener(2)
            val downloadingListener = ToggleListener(3)
        }

        /**
         * Writes on every change after attachment, whether the user toggles the switch or code
         * does.
         */
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            when(index) {
                0 -> Prefs.putBoolean("pref_key_track_overlay", isChecked)
                1 -> Prefs.putBoolean("pref_key_mixer_overlay", isChecked)
                2 -> Prefs.putBoolean("pref_key_streaming_data", isChecked)
                3 -> Prefs.putBoolean("pref_key_downloading_data", isChecked)
                else -> throw NullPointerException()
            }
        }
    }
    // Rows are inflated or recycled by ArrayAdapter, then both text views are set by position from
    // titles and subtitles.
    class MenuAdapter(
            private val titles: ArrayList<String>,
            private val subtitles: ArrayList<String>,
            view: View,
            context: Context,
            layout: Int,
            textViewId: Int,
            items: List<String>,
    ) : ArrayAdapter<String>(context, layout, textViewId, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // super.getView inflates li_menu_option or reuses convertView, and it already fills
            // tv_title from items. The next line sets that text again from titles.
            val view: View = super.getView(position, convertView, parent)
            view.findViewById<TextView>(R.id.tv_title).text = titles[position]
            view.findViewById<TextView>(R.id.tv_title_secondary).text = subtitles[position]
            return view
        }
    }
}
