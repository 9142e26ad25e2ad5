/*
 * Gets upcoming shows for a listener, from ShowRepository when it already holds any, otherwise by
 * an asynchronous ShowsApi request. ShowsCallback turns the response into one listener call. It
 * calls showShows after storing a non-empty payload. Otherwise it calls showError with a string
 * resource when the HTTP call failed, the body reports no success, or the payload is empty. Errors
 * are always passed as a resource id with a null message.
 */
package app.upcoming

import android.util.Log
import app.core.dao.ShowRepository
import app.network.ShowsApi
import com.torvatec.closer.data.UpcomingShow
import com.torvatec.closer.data.UpcomingShowsResponse
import com.torvatec.closer.data.db.CloserDatabase
import com.richiehawtin.closer.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.UUID

class UpcomingShowsInteractor(database: CloserDatabase) {
    interface InteractorListener {
        fun showShows(shows: java.util.ArrayList<UpcomingShow>)
        fun showError(msg: String?, strId: Int?)
    }

    init {
        listOf(
                UpcomingShow(
                        id = UUID.randomUUID(),
                        date = "Fri, 12 April 2019",
                        location = "Miami",
                        title = "Resistance Miami at historic Virginia Key beach park",
                        isLiveStreamed = true
                ),
                UpcomingShow(
                        id = UUID.randomUUID(),
                        date = "Fri, 19 April 2019",
                        location = "Rotterdam",
                        title = "Toffler presents Alex Sample",
                        isLiveStreamed = true
                ),
                UpcomingShow(
                        id = UUID.randomUUID(),
                        date = "Sat, 20 April 2019",
                        location = "Edinburgh",
                        title = "Terminal v festival - the rising - easter 2019",
                        isLiveStreamed = false
                )
        )
    }

    /**
     * When stored shows exist the listener is called at once on the caller's thread; otherwise it
     * is called later from the Retrofit callback.
     */
    fun loadShows(listener: InteractorListener) {
        val shows = ShowRepository.getAllUpcomingShows()
        if (shows.isEmpty()) {
            val call: Call<UpcomingShowsResponse> = ShowsApi.createService().getUpcomingShows()
            call.enqueue(ShowsCallback(listener))
        } else {
            listener.showShows(shows)
        }
    }

    class ShowsCallback(private val listener: InteractorListener) : Callback<UpcomingShowsResponse?> {
        override fun onResponse(call: Call<UpcomingShowsResponse?>, response: Response<UpcomingShowsResponse?>) {
            val apiResponse: UpcomingShowsResponse? = response.body()
            // A missing body counts as failure, so a 2xx response with no body still ends in
            // error_general.
            val success: Boolean = apiResponse?.success ?: false
            Log.d(TAG, "onResponse: success= $success")
            if (!response.isSuccessful || !success) {
                listener.showError(null, R.string.error_general)
            } else {
                // check response
                val shows = apiResponse?.payload
                // A null or empty payload gets its own message, and nothing is written to the
                // repository.
                if (shows == null || shows.isEmpty()) {
                    listener.showError(null, R.string.error_api_upcoming_shows_empty)
                } else {
                    // Stored before the listener is told, so a later loadShows that finds them in
                    // ShowRepository makes no API call.
                    ShowRepository.insertAllUpcomingShows(shows)
                    listener.showShows(shows)
                }
            }
        }

        /**
         * Network errors and failures to handle the response end here, with the same general error
         * as a failed response.
         */
        override fun onFailure(call: Call<UpcomingShowsResponse?>, t: Throwable) {
            listener.showError(null, R.string.error_general)
            Log.e(TAG, "onFailure: ", t)
        }
    }
    companion object {
        private const val TAG = "UpcomingShowsInteractor"
    }
}
