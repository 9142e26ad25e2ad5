/*
 * Shows a live-show countdown and acts as the view that its CountdownPresenter drives. The
 * presenter is built in onCreate with this activity and a CountdownScheduler, then pushes time,
 * title and info through the view callbacks. Each onResume schedules the countdown again and
 * onPause cancels the presenter's timer, so ticking runs only while the screen is in front, and
 * onDestroy detaches the view.
 */
package com.torvatec.closer.countdown_info

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import app.countdown.CountdownPresenter
import app.countdown.CountdownScheduler
import app.countdown.CountdownView
import com.torvatec.closer.ui.ProgressImageView
import com.richiehawtin.closer.R
import androidx.appcompat.app.AppCompatActivity
import lib.common.util.format.formatTimeUnit

class CountdownInfoActivity : AppCompatActivity(), CountdownView {

    lateinit var presenter: CountdownPresenter

    /**
     * Builds six lines that alternate a number and its unit label, and a unit that formats to an
     * empty string shows the localized zero instead. For the bar, 6 hours gives 25, 30 hours gives
     * 125 and 0 hours gives 100.
     */
    override fun showTime(hours: Int, minutes: Int, seconds: Int) {
        val h_ = hours.formatTimeUnit()
        val m_ = minutes.formatTimeUnit()
        val s_ = seconds.formatTimeUnit()
        val text: String = StringBuilder()
            .append(h_.ifEmpty { getString(R.string.zero) }).append("\n")
            .append(getString(R.string.hours)).append("\n")
            .append(m_.ifEmpty { getString(R.string.zero) }).append("\n")
            .append(getString(R.string.minutes)).append("\n")
            .append(s_.ifEmpty { getString(R.string.zero) }).append("\n")
            .append(getString(R.string.seconds)).toString()

        findViewById<TextView>(R.id.tv_countdown).text = text
        // Bar shows the remaining hours out of a day; full once under an hour is left
        findViewById<ProgressImageView>(R.id.countdown_bar)
            .percentage = (
                if (hours > 0) (hours * 100f / 24f) else 100f
            )
    }

    override fun showTitle(title: String) {
        // The title fills both format arguments of live_in_title.
        val text = getString(R.string.live_in_title, title, title)
        findViewById<TextView>(R.id.tv_show_title).text = text
        findViewById<TextView>(R.id.tv_show_title).isSelected = true
    }

    override fun showInfo(info: String) {
        findViewById<TextView>(R.id.tv_info).text = info
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_countdown_info)

        // Created after setContentView because the view callbacks look up views in that layout.
        presenter = CountdownPresenter(this, CountdownScheduler())

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.show()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle("")
    }

    override fun onResume() {
        super.onResume()
        // Scheduled again on each resume because onPause cancels the running timer.
        presenter.interactor.scheduleCountdown(presenter)
        // Goes through presenter.view, so the call is skipped once onDestroy has set it to null.
        presenter.view?.clearDisplay()
    }

    override fun onPause() {
        super.onPause()
        presenter.countDownTimer?.cancel()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The Up arrow acts like Back, and the inner return true ends the method.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun clearDisplay() {

    }

    override fun onCountdownFinished() {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching makes any later presenter calls through view do nothing.
        presenter.view = null
    }
}
