package app.core

import app.network.ShowsApi

class NextLiveInteractor {
    /**
     * The result reaches the listener through NextLiveCallback.
     */
    fun loadNextLive(listener: NextLiveListener) {

        ShowsApi.createService()
                .nextLive()
                .a(NextLiveCallback(listener))
    }

    interface NextLiveListener
}
