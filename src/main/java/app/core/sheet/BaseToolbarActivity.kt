/*
 * Base activity that sets up the toolbar, shows an error snackbar and switches between full-screen
 * and normal system UI. Three UiStepRunnable instances are posted to one Handler with 100 or 300
 * ms delays. hideActionBar and showSystemUi each cancel the opposite pending runnable before
 * posting their own, so the last call wins. Subclasses opt into hiding the action bar shortly
 * after creation by overriding shouldAutoHideActionBar.
 */
package app.core.sheet

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.snackbar.SnackbarManager
import com.androidadvance.topsnackbar.TSnackbar
import com.torvatec.closer.ui.CloserToolbar
import com.richiehawtin.closer.R
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

@SuppressLint("Registered")
open class BaseToolbarActivity : AppCompatActivity() {

    /**
     * Handler() binds to the Looper of the thread building the activity, so the posted runnables
     * run on that thread.
     */
    private val handler = Handler()
    /**
     * The numbers choose the UiStepRunnable branch: 0 hides the system bars, 2 runs supportActionBar?.show(), 1
     * calls hideActionBar.
     */
    private val hideSystemUiRunnable: Runnable = UiStepRunnable(0, this)
    private val showSystemUiRunnable: Runnable = UiStepRunnable(2, this)
    private val hideActionBarRunnable: Runnable = UiStepRunnable(1, this)

    fun hideActionBar() {
        supportActionBar?.hide()
        handler.removeCallbacks(showSystemUiRunnable)
        handler.postDelayed(hideSystemUiRunnable, 300)
    }

    open fun shouldAutoHideActionBar(): Boolean = false

    fun showSystemUi() {
        val decorView: View = window.decorView
        // Shows the system bars by removing all the flags
        // except for the ones that make the content appear under the system bars.
        decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        handler.removeCallbacks(hideSystemUiRunnable)
        // Runs supportActionBar?.show() after 300 ms, undoing the action bar hide from
        // hideActionBar.
        handler.postDelayed(showSystemUiRunnable, 300)
    }

    open fun showSnackbar(message: String) {
        var view: View? = findViewById<View>(android.R.id.content)

        // Walk up to the nearest CoordinatorLayout, falling back to the content frame
        var parentGroup: ViewGroup? = null
        // Starting at the content view, the loop ends on its first pass if that view is a
        // CoordinatorLayout or a FrameLayout, since the content frame carries the content id. Only
        // other views make it climb the parents, where any FrameLayout becomes the fallback.
        do {
            if (view is CoordinatorLayout) {
                parentGroup = view
                break
            }
            if (view is FrameLayout) {
                if (view.id == android.R.id.content) {
                    parentGroup = view
                    break
                }
                parentGroup = view
            }
            if (view != null) {
                val parent = view.parent
                view = if (parent is View) parent else null
            }
        } while (view != null)

        val snackbar = TSnackbar(parentGroup)
        snackbar.view.messageView.text = message
        // Long duration
        snackbar.duration = 0
        snackbar.view.setBackgroundColor(ContextCompat.getColor(this, R.color.error))
        val actionTextColor = ContextCompat.getColor(this, R.color.textPrimary)
        snackbar.view.actionView.setTextColor(actionTextColor)
        SnackbarManager.getInstance().show(snackbar.duration, snackbar.managerCallback)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Trigger the initial hide() shortly after the activity has been
        // created.
        if (shouldAutoHideActionBar()) {
            // Removing first keeps a repeated onPostCreate from queuing a second hide.
            handler.removeCallbacks(hideActionBarRunnable)
            handler.postDelayed(hideActionBarRunnable, 100)
        }
    }

    open fun setupToolbar(showBackButton: Boolean = false, touchBlocked: Boolean = false) {
        val toolbar = this.findViewById<CloserToolbar>(R.id.toolbar)
        // Without a toolbar view, the action bar settings below apply to whatever supportActionBar
        // already exists, if any.
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            toolbar.setTouchBlocked(touchBlocked)
        }

        // An empty title keeps the activity title off the toolbar.
        title = ""
        supportActionBar?.also {
            if (showBackButton) {
                it.setDisplayHomeAsUpEnabled(true)
                it.setDisplayShowHomeEnabled(true)
                it.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_left))
            } else {
                it.setDisplayHomeAsUpEnabled(false)
            }
        }
        // Shown at the end so an action bar hidden by hideActionBar reappears after setup.
        supportActionBar?.show()
    }
}
