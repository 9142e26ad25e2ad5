package app.tracklist

import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import app.core.sheet.SlidingDrawerView
import com.torvatec.closer.ui.TracklistDrawerView

class TracklistScrollListener(val drawerView: TracklistDrawerView,
                              val recyclerView: RecyclerView,
                              private val scrollListener: ScrollListener) : RecyclerView.OnScrollListener() {
    private var position: Long = 0
    /**
     * Must be assigned before setProgress runs, or reading it throws.
     */
    lateinit var adapter: TracklistAdapter

    /**
     * Show duration in milliseconds; the drawer and the adapter scale progress by it.
     */
    var maxProgress: Long = 0

    /**
     * While the drawer is open, only manual updates apply. With pos 30000 and duration 120000,
     * progress becomes 25.
     */
    fun setProgress(pos: Long, manualScroll: Boolean) {
        if (manualScroll || drawerView.getState() != SlidingDrawerView.DrawerState.OPEN) {
            drawerView.progress = pos.toFloat()
            adapter.progress = 100 * pos.toFloat() / adapter.duration

            for (holder in adapter.holders) {
                holder.title.progress = adapter.progress
            }
        }
    }

    val isDrawerOpen: Boolean
        get() {
            return drawerView.getState() == SlidingDrawerView.DrawerState.OPEN
        }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val offset = recyclerView.computeVerticalScrollOffset()
        val extent = recyclerView.computeVerticalScrollExtent()
        val range = recyclerView.computeVerticalScrollRange()

        // An offset of 300, range 1300 and extent 500 give 300 / 800 = 0.375. When range equals
        // extent, the list fits and has nothing to scroll, so nothing is reported.
        if (range <= extent) return
        val percent = offset.toFloat() / (range - extent)
        val s = "Manual scroll to percentage: " + percent + " (= " + offset + " / (" + range + " - " + extent + ")"
        Log.v("TracklistView", s)

        scrollListener.onScrollPercent(percent)
    }
}
