/*
 * Enqueues the live-shows request, and NextLiveCallback reports the outcome to the listener.
 */
package app.core

import app.network.ShowsApi

class NextLiveInteractor {
    fun loadNextLive(listener: NextLiveListener) {

        ShowsApi.createService()
                .getLiveShows()
                .enqueue(NextLiveCallback(listener))
    }

    interface NextLiveListener
}
