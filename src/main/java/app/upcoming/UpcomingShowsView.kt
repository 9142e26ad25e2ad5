/*
 * Operations the upcoming shows screen offers its presenter: a loading indicator, the list, and
 * errors as text or a string resource.
 */
package app.upcoming

import androidx.annotation.StringRes
import com.torvatec.closer.data.UpcomingShow

interface UpcomingShowsView {
    fun showLoading()
    fun showShows(shows: ArrayList<UpcomingShow>)
    fun showErrorMessage(msgId: String)
    fun showErrorResource(@StringRes stringResId: Int)
    fun hideLoading()
}
