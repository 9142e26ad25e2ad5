/*
 * Runnable that closes one row's swipe layout; the adapter posts it while binding.
 */
package app.showlist

class CloseSwipeTask(private val holder: ShowListAdapter.ShowViewHolder) : Runnable {
    override fun run() {
        holder.swipeLayout.close(false, false)
    }
}
