package app.showlist

import com.daimajia.swipe.SwipeLayout

/**
 * Listens to the swipe of a show's row that is not downloaded, whose swiping is disabled: nothing
 * to do.
 */
object NotDownloadedSwipeListener : SwipeLayout.SwipeListener {
    override fun onOpen(layout: SwipeLayout) {
    }

    override fun onClose(layout: SwipeLayout) {
    }
}
