package app.core

import android.util.Log
import app.util.notifyStage
import com.torvatec.closer.data.LiveShow
import com.torvatec.closer.data.LiveShowResponse
import l.b
import l.d_2
import l.x

class NextLiveCallback(private val listener: NextLiveInteractor.NextLiveListener) : d_2<LiveShowResponse> {

    /**
     * A network failure is reported as NO_UPCOMING_LIVE.
     */
    override fun a(call: b<LiveShowResponse>, t: Throwable) {
        listener.notifyStage(LiveStage.NO_UPCOMING_LIVE)
        Log.e("NextLiveInteractor", "onFailure: ", t)
    }

    /**
     * The listener must be a CountdownPresenter when a payload is present. Any other
     * NextLiveListener throws ClassCastException.
     */
    override fun a(call: b<LiveShowResponse>, response: x<LiveShowResponse>) {
        val success = response.b?.success ?: false
        Log.d("NextLiveInteractor", "onResponse: success= $success")


        // Both response.a() and the body's success flag are needed. Otherwise the stage is
        // NO_UPCOMING_LIVE.
        if (response.a() && success) {
            val payload: ArrayList<LiveShow>? = response.b?.payload
            if (payload != null && payload.isNotEmpty()) {
                // Only the first entry of the payload is used.
                val firstIndex = payload[0]

                // NOW_LIVE needs a time that is not null and not zero, and
                // sanityCheckForComingSoon must be false.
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
