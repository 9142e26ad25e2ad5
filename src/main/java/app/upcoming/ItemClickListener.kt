package app.upcoming

import android.view.View

/**
 * Marks the clicked position as selected and refreshes the list
 */
class ItemClickListener(private val adapter: UpcomingShowsAdapter, private val position: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        adapter.selectedPosition = position
        // Refreshes the whole list so the previously selected row also loses its highlight.
        adapter.notifyDataSetChanged()
    }
}
