/*
 * Drives a countdown display as a CountdownListener. Each startCountdown call first calls
 * onCountdownFinished on the view and shows the title and info. It then replaces any running timer
 * with an Android CountDownTimer that pushes hours, minutes and seconds to the view once a second.
 * Because the view is nullable, updates are skipped while it is null, but the timer keeps running.
 */
package app.countdown

import android.os.CountDownTimer
import android.util.Log
import app.countdown.CountdownScheduler.CountdownListener
import app.util.TimeUtils
import java.sql.Timestamp
import java.util.concurrent.TimeUnit

class CountdownPresenter(var view: CountdownView?, val interactor: CountdownScheduler) : CountdownListener {

    // TODO: Try an implementation in join() from coroutines
    var countDownTimer: CountDownTimer? = null

    override fun startCountdown(timestamp: Timestamp, title: String, info: String) {
        view?.let {
            it.onCountdownFinished()
            it.showTitle(title)
            it.showInfo(info)
        }
        // A later call replaces the timer with one for the new timestamp.
        countDownTimer?.cancel()
        val millisUntilFinish = TimeUtils.millisUntil(timestamp)
        countDownTimer = object : CountDownTimer(millisUntilFinish, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Seconds are the whole seconds modulo 60, so 3,725,000 ms gives 3725 s and shows
                // 5.
                view?.showTime(TimeUtils.hours(millisUntilFinished),
                        TimeUtils.minutes(millisUntilFinished),
                        (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1)).toInt())
            }

            override fun onFinish() {
                Log.w("CountDownInfoPresenter", "onFinish: Countdown has finished but it's not implemented")
            }
        }.also {
            it.start()
        }
    }
}
