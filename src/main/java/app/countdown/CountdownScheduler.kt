/*
 * Hands a listener a countdown target after a short delay. scheduleCountdown fixes a timestamp
 * three hours after the current time and posts a ListenerNotifier. When run, the notifier calls
 * the listener's startCountdown with that timestamp and fixed title and info text.
 */
package app.countdown

import android.os.Handler
import java.sql.Timestamp
import java.util.Date
import java.util.concurrent.TimeUnit

class CountdownScheduler {
    fun scheduleCountdown(listener: CountdownListener) {
        // TODO: Replace with a proper request to a service layer (backend).
        // Dummy implementation to send time.
        val timestamp = Timestamp(Date().time + TimeUnit.HOURS.toMillis(3))
        val listenerNotifierRunnable = ListenerNotifier(listener, timestamp)
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one. The listener is then called on that thread about 500 ms later.
        val handler = Handler()
        handler.postDelayed(listenerNotifierRunnable, 500)
    }

    interface CountdownListener {
        fun startCountdown(timestamp: Timestamp, title: String, info: String)
    }

    class ListenerNotifier(private val listener: CountdownListener, private val timestamp: Timestamp) : Runnable {
        override fun run() {
            listener.startCountdown(timestamp, "Sonar Reykjavik 2019",
                    "Some dummy long text goes here! Lorem ipsum dolor sit amet, consectetur adipiscing elit. Donec aliquet maximus turpis at aliquet. Curabitur nec urna in velit laoreet ullamcorper vitae ac ligula. Sed fermentum, metus quis scelerisque tempus, purus lacus mattis felis, sed posuere nibh odio vel ex. Aenean euismod lectus ac magna mollis, vel convallis ipsum dapibus. Maecenas ultricies fringilla maximus.")
        }
    }

}
