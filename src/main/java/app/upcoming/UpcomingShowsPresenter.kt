/*
 * Forwards the interactor's results to the view after hiding its loading indicator; with a null
 * view, results are dropped.
 */
package app.upcoming

import android.util.Log
import app.upcoming.UpcomingShowsInteractor.InteractorListener
import com.torvatec.closer.data.UpcomingShow

class UpcomingShowsPresenter(var view: UpcomingShowsView?, val interactor: UpcomingShowsInteractor) : InteractorListener {

    override fun showShows(shows: ArrayList<UpcomingShow>) {
        view?.hideLoading()
        view?.showShows(shows)
    }

    override fun showError(msg: String?, strId: Int?) {
        Log.w(TAG, "onUpcomingShowsFailed: ")
        view?.hideLoading()
        // A plain message wins over a resource id; a null message with a null id would fail at
        // strId!!.
        assert(msg != null || strId != null)
        if (msg == null) {
            view?.showErrorResource(strId!!)
        } else {
            view?.showErrorMessage(msg)
        }
    }
    companion object {
        private const val TAG = "UpcomingShowsPresenter"
    }
}
