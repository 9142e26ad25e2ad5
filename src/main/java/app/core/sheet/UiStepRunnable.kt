package app.core.sheet

import android.view.View

/**
 * Runs one UI step on the activity: 0 sets immersive sticky full screen, 1 calls hideActionBar, 2
 * runs supportActionBar?.show(). Any other step throws only when run, not when built.
 */
class UiStepRunnable(private val step: Int, private val activity: BaseToolbarActivity) : Runnable {
    override fun run() {
        when (step) {
            0 -> activity.window.decorView.systemUiVisibility = (
                            // Set the content to appear under the navigation bar so that the
                            // content doesn't resize when the system bars hide and show.
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    // Dim the system bars
                                    or View.SYSTEM_UI_FLAG_LOW_PROFILE
                                    // Hide the nav bar and status bar
                                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            )
            1 -> activity.hideActionBar()
            2 -> {
                activity.supportActionBar?.show()
            }
            else -> throw NullPointerException()
        }
    }
}
