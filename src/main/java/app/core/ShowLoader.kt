/*
 * Loads shows for a caller and reports progress, results and errors through ShowLoadCallback.
 * loadShows reads ShowRepository first and returns any stored shows at once. Only when none are
 * stored does it ask ShowsApi for archive shows, and the asynchronous reply goes to
 * AvailableShowsCallback. That callback saves a non-empty successful payload before passing it on,
 * so the next load is served from the repository.
 */
package app.core

import android.util.Log
import androidx.annotation.IntRange
import androidx.annotation.StringRes
import app.core.dao.ShowRepository
import app.network.ShowsApi
import com.torvatec.closer.data.AvailableShowsResponse
import com.torvatec.closer.data.Show
import com.torvatec.closer.data.db.CloserDatabase
import com.richiehawtin.closer.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ShowLoader(database: CloserDatabase) {

    /**
     * Every path through loadShows ends in either reportShows or reportError. error is always null
     * here, and messageRes carries the string resource.
     */
    interface ShowLoadCallback {
        fun reportShows(shows: ArrayList<Show>)
        fun reportError(error: String?, @StringRes messageRes: Int?)
        fun reportProgress(@IntRange(from = 0L, to = 100L) percent: Int)
    }

    // Uses the stored shows and only asks the API when none are stored.
    fun loadShows(listener: ShowLoadCallback) {
        listener.reportProgress(0)
        val shows = ShowRepository.getAllShows()
        listener.reportProgress(10)
        if (shows.isEmpty())
            // While the request is in flight, progress stays at 10 until the callback answers.
            ShowsApi.createService().getArchiveShows().enqueue(AvailableShowsCallback(listener))
        else
        {
            listener.reportProgress(100)
            listener.reportShows(shows)
        }
    }

    class AvailableShowsCallback(private val listener: ShowLoadCallback): Callback<AvailableShowsResponse> {
        override fun onFailure(call: Call<AvailableShowsResponse>, t: Throwable) {
            listener.reportError(null, R.string.error_general)
            Log.e("AvailableShowsInt", "onFailure: ", t)
        }

        override fun onResponse(call: Call<AvailableShowsResponse>, response: Response<AvailableShowsResponse>) {
            // On success, progress goes 25, 50, 60, then 80, with reportShows called between 60
            // and 80.
            listener.reportProgress(25)
            val apiResponse: AvailableShowsResponse? = response.body()
            val success = apiResponse?.success ?: false
            Log.d("AvailableShowsInt", "onResponse: success = $success")
            // Needs both an HTTP success status and a true success flag in the body. A null body
            // counts as false.
            if (response.isSuccessful && success) {
                val shows = apiResponse?.payload
                listener.reportProgress(50)
                if (shows != null && shows.isNotEmpty()) {
                    // Saved before reportShows so that a later loadShows finds these shows
                    // locally.
                    ShowRepository.insertAllShows(shows)
                    listener.reportProgress(60)
                    listener.reportShows(shows)
                    listener.reportProgress(80)
                } else
                    listener.reportError(null, R.string.error_api_available_shows_empty)
            } else
                listener.reportError(null, R.string.error_general)
        }

    }
}
