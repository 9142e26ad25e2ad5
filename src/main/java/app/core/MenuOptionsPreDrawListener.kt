/*
 * Looks up the menu ListView through the host's view cache and passes each laid-out row, with its
 * index, to the host's fadeInView.
 */
package app.core

import android.view.ViewTreeObserver
import android.widget.ListView
import app.util.findCachedViewById

// Hands each laid-out menu option view to the host, once, before the first draw
internal class MenuOptionsPreDrawListener(private val host: MenuFragment) : ViewTreeObserver.OnPreDrawListener {
    /**
     * Removing itself first keeps later frames from running the fade again, and returning true
     * lets this frame draw. childCount covers only rows currently laid out.
     */
    override fun onPreDraw(): Boolean {
        (host.findCachedViewById(ResourceIds.lv_menu_options) as ListView).viewTreeObserver.removeOnPreDrawListener(this)

        val lv_menu_options = host.findCachedViewById(ResourceIds.lv_menu_options) as ListView
        for (i in 0 until lv_menu_options.childCount) {

            val v = (host.findCachedViewById(ResourceIds.lv_menu_options) as ListView).getChildAt(i)
            host.fadeInView(v, i)
        }
        return true
    }
}
