package app.showlist

import com.daimajia.swipe.SwipeLayout

/**
 * Listens to the swipe of an unavailable show's row, whose swiping is disabled: nothing to do.
 */
object UnavailableShowSwipeListener : SwipeLayout.SwipeListener {
    override fun onOpen(layout: SwipeLayout) {
    }

    override fun onClose(layout: SwipeLayout) {
    }
}
