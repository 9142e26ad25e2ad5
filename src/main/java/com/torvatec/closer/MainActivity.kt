/*
 * Drives the countdown screen: it builds a CountdownPresenter with itself as the view and
 * implements the CountdownView callbacks, which update the countdown, loader and live-show card,
 * show snackbars or start other activities. Four views get ButtonClickListener indices 0 to 3, and
 * each click calls back into the presenter or its view. A NetworkMonitor writes each connectivity
 * change into ConnectivityState.state, which onResume reads two seconds later to either report no
 * connection or start the presenter's loads. One Handler carries every delayed post and is cleared
 * in onPause, while onDestroy detaches the view, unbinds the download service and unregisters the
 * network callback.
 */
package com.torvatec.closer

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import app.core.ConnectionType
import app.core.ConnectivityState
import app.core.CountdownPresenter
import app.core.CountdownView
import app.core.LiveStage
import app.core.MenuFragment
import app.core.NetworkMonitor
import app.core.NextLiveInteractor
import app.core.ShowLoader
import app.util.Prefs
import app.util.time.ext.hours
import app.util.time.ext.minutes
import com.bumptech.glide.Glide
import com.torvatec.closer.about.AboutCloserActivity
import app.core.sheet.BaseToolbarActivity
import app.countdown.CountdownScheduler
import com.torvatec.closer.countdown_info.CountdownInfoActivity
import com.torvatec.closer.data.LiveShow
import com.torvatec.closer.data.Onboarding
import com.torvatec.closer.data.db.CloserDatabase
import app.upcoming.UpcomingShowSeeder
import app.showlist.DownloadService
import com.torvatec.closer.show_list.ShowListActivity
import app.upcoming.UpcomingShowsInteractor
import com.torvatec.closer.video.StreamingVideoActivity
import com.richiehawtin.closer.R
import kotlinx.android.synthetic.main.activity_main.*
import org.koin.android.ext.android.inject
import java.util.concurrent.TimeUnit

/**
 * Countdown screen
 */
class MainActivity : BaseToolbarActivity(), CountdownView {

    private val downloadService: DownloadService by inject()
    private val db: CloserDatabase by inject()

    /**
     * Internal so ButtonClickListener can reach it; assigned in onCreate before any click listener
     * is attached.
     */
    internal lateinit var presenter: CountdownPresenter

    private lateinit var cm: NetworkMonitor

    /**
     * Created on the main thread with the no-argument constructor, so posted work runs on the UI
     * thread; onResume, showReady and postToView all post here, and onPause drops every pending
     * entry.
     */
    private val handler: Handler = Handler()

    companion object {
        private const val EXTRA_SHOW_LOADER = "extra_show_loader"

        // The flag decides whether the full-screen loader starts visible; onCreate reads it with
        // false as the default.
        fun createIntent(context: Context, showLoader: Boolean): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra(EXTRA_SHOW_LOADER, showLoader)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setupToolbar()

        val showLoader = intent.getBooleanExtra(EXTRA_SHOW_LOADER, false)
        view_loader.visibility = if (showLoader) View.VISIBLE else View.GONE


        // The activity passes itself as the view; onDestroy sets presenter.view to null, so the
        // safe calls on presenter.view elsewhere then do nothing.
        presenter = CountdownPresenter(
            this,
            NextLiveInteractor(),
            CountdownScheduler(),
            ShowLoader(db),
            UpcomingShowsInteractor(db),
            UpcomingShowSeeder(db),
            DownloadService.getStoredDownloads(this)
        )

        iv_progress.barEnabled = false
        iv_progress.horizontal = false

        view_live_now.setOnClickListener(ButtonClickListener(0, this))
        bt_about.setOnClickListener(ButtonClickListener(1, this))
        bt_info.setOnClickListener(ButtonClickListener(2, this))
        bt_closer.setOnClickListener(ButtonClickListener(3, this))

        // Animates the progress ring from its current value to 0, so later progress values rise
        // from there.
        showLoadingProgress(0)

        cm = NetworkMonitor.create(this)
        // Every state the monitor reports is stored in the shared ConnectivityState, which
        // onResume and showLiveShow read.
        cm.onStateChanged = { ConnectivityState.state = it }
        // Seeds the shared state as disconnected, so if no network callback arrives within
        // onResume's two-second delay, the no-connection path runs.
        cm.onStateChanged(ConnectionType.NO_CONNECTION)
        // Registers the monitor's callback; onDestroy unregisters the same callback object.
        cm.connectivityManager
            .requestNetwork(cm.networkRequest, cm.networkCallback)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)

        val drawableMenu = menu?.findItem(R.id.action_menu)?.icon

        if (drawableMenu != null) {
            // Tint the menu icon
            drawableMenu.setTint(ContextCompat.getColor(this, R.color.icon))

            menu?.findItem(R.id.action_menu)?.setIcon(drawableMenu)
        }

        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the view here and the state lambda below keeps late presenter or network events
        // from reaching this destroyed activity.
        presenter.view = null
        downloadService.unbind()
        cm.connectivityManager.unregisterNetworkCallback(cm.networkCallback)
        cm.onStateChanged = {}
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.action_menu -> presenter.view?.hideContent()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPause() {
        super.onPause()

        // Removing all callbacks also drops a pending onResume load, the loader hide from
        // showReady and any postToView callback.
        presenter.countdownTimer?.cancel()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        // Runs two seconds after resuming and is cancelled by onPause if the activity pauses
        // first.
        handler.postDelayed({
            // Skips the work if the activity is already finishing when the post fires.
            if (isFinishing) return@postDelayed

            presenter.view?.showLoadingProgress(10)
            when (val state = ConnectivityState.state) {
                ConnectionType.NO_CONNECTION -> {
                    Log.w("MainPresenter", "Connection state: $state")
                    presenter.view?.showProgress(R.string.error_no_connection)
                    // The presenter's step and onboarding fields are set before notifyState is
                    // called.
                    presenter.step = 3
                    presenter.onboarding = null
                    presenter.notifyState()
                }
                else -> {
                    // Any state other than NO_CONNECTION starts all three loads, with the
                    // presenter as the callback target of each.
                    presenter.nextLiveInteractor.loadNextLive(presenter)
                    presenter.availableShowsInteractor.loadShows(presenter)
                    presenter.upcomingShowsInteractor.loadShows(presenter)
                }
            }
        }, 2000)


        // Pops the top back-stack entry, such as the menu fragment added by hideContent; with an
        // empty stack nothing changes.
        supportFragmentManager?.popBackStack()
    }

    override fun hideContent() {
        // Puts MenuFragment in the container and records it on the back stack under "frag_menu",
        // so Back or the next onResume removes it.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, MenuFragment.create())
        transaction.addToBackStack("frag_menu")
        transaction.commit()
    }

    override fun showTimeLeft(timeLeftInMillis: Long) {
        // The bar fills by hours out of 24, so 6 hours gives 25f; in the minutes branch hours is
        // 0, so the bar is 0. There, seconds are total seconds mod 60, so 125000 ms gives 125 s
        // and shows 5.
        tv_countdown.text = if (timeLeftInMillis.hours != 0) {
            countdown_bar.percentage = timeLeftInMillis.hours * 100f / 24
            getString(
                R.string.live_in_hours_minutes_short,
                timeLeftInMillis.hours, timeLeftInMillis.minutes)
        } else {
            countdown_bar.percentage = timeLeftInMillis.hours * 100f / 24
            getString(
                R.string.live_in_minutes_seconds_short,
                timeLeftInMillis.minutes,
                (TimeUnit.MILLISECONDS.toSeconds(timeLeftInMillis) % TimeUnit.MINUTES.toSeconds(1)).toInt()
            )
        }
    }

    override fun showLoadingProgress(percent: Int) {
        tv_loader_progress.text = getString(R.string.loading_percentage, percent)

        // ObjectAnimator sets the "percentage" property on iv_progress by name, moving it over 200
        // ms from its current value to the new one.
        val animator = ObjectAnimator.ofFloat(
            iv_progress,
            "percentage", iv_progress.percentage, percent.toFloat()
        )
        animator.duration = 200
        animator.start()
    }

    override fun showProgress(error: Int) {
        showSnackbar(getString(error))
    }

    override fun showMessage(error: String) {
        showSnackbar(error)
    }

    override fun showTitle(title: String) {
        // The same title fills both format arguments of the string resource.
        tv_show_title.text = getString(R.string.live_in_title, title, title)
    }

    override fun showLiveShow(show: LiveShow) {
        // When the pref_key_streaming_data flag is false, any connection other than Wi-Fi is
        // refused.
        if (!Prefs.getBoolean("pref_key_streaming_data", false) && ConnectivityState.state != ConnectionType.WIFI) {
            showProgress(R.string.error_no_wifi_streaming)
            return
        }
        startActivity(StreamingVideoActivity.liveShowIntent(this, show))
    }

    override fun showStage(stage: LiveStage, show: LiveShow?) {
        // UPCOMING_LIVE shows only the countdown, NOW_LIVE and UPCOMING_LIVE_NO_COUNTDOWN show
        // only the live card, and any other stage hides both.
        when(stage) {
            LiveStage.UPCOMING_LIVE -> {
                view_countdown.visibility = View.VISIBLE
                view_live_now.visibility = View.GONE
            }

            LiveStage.NOW_LIVE, LiveStage.UPCOMING_LIVE_NO_COUNTDOWN -> {
                view_countdown.visibility = View.GONE
                view_live_now.visibility = View.VISIBLE
                show?.apply {
                    tv_live_title.text = title
                    // When sanityCheckForComingSoon returns true, date and location are hidden;
                    // otherwise each is filled and hidden only if blank.
                    if (sanityCheckForComingSoon()) {
                        tv_live_date.visibility = View.GONE
                        tv_live_location.visibility = View.GONE
                    }  else {
                        tv_live_date.text = prettyDate
                        if (prettyDate.isBlank()) tv_live_date.visibility = View.GONE
                        tv_live_location.text = info
                        if (info.isBlank()) tv_live_location.visibility = View.GONE
                    }
                    // A null thumbnail sets the placeholder directly; otherwise Glide shows the
                    // same placeholder while the image loads.
                    thumbnail?.let {
                        Glide.with(this@MainActivity)
                            .load(it)
                            .placeholder(R.drawable.bg_pixelated_placeholder)
                            .into(iv_live)
                    } ?: iv_live.setImageResource(R.drawable.bg_pixelated_placeholder)
                }
            }
            else -> {
                view_countdown.visibility = View.GONE
                view_live_now.visibility = View.GONE
            }
        }
    }

    override fun showLoading() {
        startActivity(Intent(this, CountdownInfoActivity::class.java))
    }

    override fun showReady() {
        showLoadingProgress(100)
        // Waits 200 ms, the length of the progress animation, before hiding the loader, so the
        // ring is seen reaching 100.
        handler.postDelayed(
            {
                view_loader.visibility = View.GONE
            },
            200
        )
    }

    override fun showRetry() {
        startActivity(Intent(this, ShowListActivity::class.java))
    }

    override fun hideDetails() {
        startActivity(Intent(this, AboutCloserActivity::class.java))
    }

    override fun showOnboarding(onboarding: Onboarding) {
        startActivity(StreamingVideoActivity.onboardingIntent(this, onboarding))
        // Finishing removes this screen, so leaving the onboarding video does not return here.
        finish()
    }

    override fun postToView(callback: Runnable) {
        // Runs the callback one second later on the UI thread, unless onPause clears it first.
        handler.postDelayed(callback, 1000)
    }
}
