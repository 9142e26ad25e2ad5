/*
 * Collects the results of several asynchronous loads: the live stage, the countdown schedule, the
 * show list and the upcoming shows. Each completion becomes one tick of a shared step counter that
 * drives the view's loading progress. Every completion callback increments step and reports (step
 * + 1) * 10, and notifyState marks the view ready once step equals 3. onStageChanged stores the
 * stage and show and, only for UPCOMING_LIVE, asks the scheduler for a countdown, which comes back
 * through startCountdown. All view calls go through the nullable view, so they are skipped while
 * it is null.
 */
package app.core

import android.os.CountDownTimer
import android.util.Log
import app.countdown.CountdownScheduler
import app.core.dao.ShowRepository
import app.showlist.DownloadService
import app.upcoming.UpcomingShowsInteractor
import app.upcoming.UpcomingShowSeeder
import app.util.millisUntil
import com.torvatec.closer.data.LiveShow
import com.torvatec.closer.data.Onboarding
import com.torvatec.closer.data.Show
import com.torvatec.closer.data.UpcomingShow
import com.torvatec.closer.show_list.DownloadStatus
import java.io.File
import java.sql.Timestamp
import java.util.ArrayList

internal class CountdownPresenter(
        var view: CountdownView?,
        val nextLiveInteractor: NextLiveInteractor,
        private val countdownInfoInteractor: CountdownScheduler,
        val availableShowsInteractor: ShowLoader,
        val upcomingShowsInteractor: UpcomingShowsInteractor,
        onboardingInteractor: UpcomingShowSeeder,
        private val downloadFolder: File) : NextLiveInteractor.NextLiveListener,
        CountdownScheduler.CountdownListener,
        ShowLoader.ShowLoadCallback,
        UpcomingShowsInteractor.InteractorListener,
        UpcomingShowSeeder.SeedCallback {
    /**
     * currentShow and stage hold the values from the latest onStageChanged call, and nothing here
     * resets them.
     */
    var currentShow: LiveShow? = null
    var stage: LiveStage? = null
    var countdownTimer: CountDownTimer? = null

    /**
     * Number of completed loads: each completion callback adds one, while reportProgress only
     * reads it.
     */
    var step = 0

    var onboarding: Onboarding? = null

    override fun showError(errorMessage: String?, errorCode: Int?) {
        step++
        view?.showLoadingProgress((step + 1) * 10)
        notifyState()
    }

    override fun showShows(list: ArrayList<UpcomingShow>) {
        step++
        view?.showLoadingProgress((step + 1) * 10)
        notifyState()
    }

    fun notifyState() {
        // Only an exact 3 passes. The third completion, or a reportProgress call after it, posts
        // showReady, while a fourth completion moves step past 3.
        if (step === 3) {
            view?.postToView(Runnable { view?.showReady() })
            onboarding?.let { view?.showOnboarding(it) }
        }
    }

    fun onStageChanged(stage: LiveStage, currentShow: LiveShow?) {
        this.currentShow = currentShow
        this.stage = stage

        view?.showStage(stage, currentShow)

        if (stage == LiveStage.UPCOMING_LIVE) {
            countdownInfoInteractor.scheduleCountdown(this)
        }

        step++
        view?.showLoadingProgress((step + 1) * 10)
        notifyState()
    }

    override fun startCountdown(timestamp: Timestamp, title: String, info: String) {
        step++
        view?.showLoadingProgress((step + 1) * 10)
        notifyState()

        view?.showTitle(title)
        val timeInMilis = timestamp.millisUntil()
        // A later call replaces the timer with one for the new timestamp.
        countdownTimer?.cancel()
        // Ticks every 1000 ms from timeInMilis down, passing the remaining millis to showTimeLeft.
        countdownTimer = object : CountDownTimer(timeInMilis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                view?.showTimeLeft(millisUntilFinished)
            }

            override fun onFinish() {
                Log.w("CountDownInfoPresenter", "onFinish: Countdown has finished but it's not implemented")
            }
        }.start()
    }

    override fun reportError(errorMessage: String?, errorCode: Int?) {
        step++
        view?.showLoadingProgress((step + 1) * 10)
        notifyState()

        // assert is normally off on Android, so if both arguments are null the errorCode!! below
        // throws.
        assert(errorMessage != null || errorCode != null)
        if (errorMessage == null) {
            view?.showProgress(errorCode!!)
        } else {
            view?.showMessage(errorMessage)
        }
    }

    override fun reportShows(list: ArrayList<Show>) {
        // Each show's repository status is set from DownloadService.isDownloaded against
        // downloadFolder, and an empty list still counts as one completion.
        list.forEach { show ->
            val isDownloaded = DownloadService.isDownloaded(downloadFolder, show)

            if (isDownloaded) {
                ShowRepository.updateShowStatus(DownloadStatus.DOWNLOADED, show.id)
            } else {
                ShowRepository.updateShowStatus(DownloadStatus.AVAILABLE_FOR_DOWNLOAD, show.id)
            }
        }
        step++
        view?.showLoadingProgress((step + 1) * 10)
        notifyState()
    }

    override fun reportProgress(download: Int) {
        // Adds a tenth of download to the current step's base without incrementing step; for
        // example, step 2 and download 55 give 30 + 5 = 35.
        view?.showLoadingProgress((step + 1) * 10 + (download.toFloat() / 10).toInt())
        notifyState()
    }
}
