/*
 * Retrofit callback that turns the live-shows response into a LiveStage. Network failures and
 * unsuccessful or empty responses give NO_UPCOMING_LIVE; otherwise the first show is handed to the
 * presenter's onStageChanged.
 */
package app.core

import android.util.Log
import app.util.notifyStage
import com.torvatec.closer.data.LiveShow
import com.torvatec.closer.data.LiveShowResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NextLiveCallback(private val listener: NextLiveInteractor.NextLiveListener) : Callback<LiveShowResponse> {

    override fun onFailure(call: Call<LiveShowResponse>, t: Throwable) {
        listener.notifyStage(LiveStage.NO_UPCOMING_LIVE)
        Log.e("NextLiveInteractor", "onFailure: ", t)
    }

    override fun onResponse(call: Call<LiveShowResponse>, response: Response<LiveShowResponse>) {
        // A missing body counts as success = false.
        val success = response.body()?.success ?: false
        Log.d("NextLiveInteractor", "onResponse: success= $success")


        // Both response.isSuccessful and the body's success flag are needed. Otherwise the stage is
        // NO_UPCOMING_LIVE.
        if (response.isSuccessful && success) {
            val payload: ArrayList<LiveShow>? = response.body()?.payload
            if (payload != null && payload.isNotEmpty()) {
                // Only the first payload entry decides the stage, and the rest are ignored.
                val firstIndex = payload[0]

                // NOW_LIVE needs a time that is neither null nor 0 and sanityCheckForComingSoon
                // returning false; for example, a time of 0 gives UPCOMING_LIVE_NO_COUNTDOWN.
                // UPCOMING_LIVE is never chosen here.
                if (firstIndex.time != null && firstIndex.time != 0L && !firstIndex.sanityCheckForComingSoon()) {
                    (listener as CountdownPresenter).onStageChanged(LiveStage.NOW_LIVE, firstIndex)
                } else {
                    (listener as CountdownPresenter).onStageChanged(LiveStage.UPCOMING_LIVE_NO_COUNTDOWN, firstIndex)
                }
            } else {
                listener.notifyStage(LiveStage.NO_UPCOMING_LIVE)
            }
        } else {
            listener.notifyStage(LiveStage.NO_UPCOMING_LIVE)
        }
    }
}
