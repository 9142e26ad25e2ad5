/*
 * Wraps the show, upcoming-show and onboarding DAOs of the Koin-supplied database in one
 * singleton. Inserts, status updates and deletes are launched in GlobalScope on the IO dispatcher
 * and return at once. Reads block the calling thread with runBlocking while an IO child fetches
 * the data, then return what it captured. A read issued right after a write can run before that
 * write lands.
 */
package app.core.dao

import com.torvatec.closer.data.Onboarding
import com.torvatec.closer.data.Show
import com.torvatec.closer.data.UpcomingShow
import com.torvatec.closer.data.db.CloserDatabase
import com.torvatec.closer.show_list.DownloadStatus
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.koin.core.KoinComponent
import org.koin.core.inject

object ShowRepository : KoinComponent {

    /**
     * Resolved through Koin on first access, so a CloserDatabase binding must be registered before
     * any method here is called.
     */
    private val db: CloserDatabase by inject()

    /**
     * Returns before the status is stored, and the caller gets no completion or error signal.
     */
    fun updateShowStatus(status: DownloadStatus, uid: UUID) {
        GlobalScope.launch(Dispatchers.IO) {
            db.showDao().updateShowStatus(status, uid)
        }
    }

    fun insertAllShows(showList: List<Show>) {
        GlobalScope.launch(Dispatchers.IO) {
            db.showDao().insertAllShows(showList)
        }
    }

    fun insertAllUpcomingShows(upcomingShows: List<UpcomingShow>) {
        GlobalScope.launch(Dispatchers.IO) {
            db.upcomingShowDao().insertAllShows(upcomingShows)
        }
    }

    fun getShowById(id: UUID): Show? {
        // Stays null when findShow finds no row for this id.
        var returnValue: Show? = null

        // runBlocking waits for the launched child before returning
        runBlocking {
            launch(Dispatchers.IO) {
                returnValue = db.showDao().findShow(id)
            }
        }

        return returnValue
    }

    fun getOnboardingById(id: UUID): Onboarding? {
        var returnValue: Onboarding? = null

        runBlocking {
            launch(Dispatchers.IO) {
                returnValue = db.onboardingDao().findOnboarding(id)
            }
        }

        return returnValue
    }


    fun getAllShows(): ArrayList<Show> {
        // Replaced by a copy of the DAO's list, so callers can change the returned list without
        // changing the DAO's result.
        var returnValue: ArrayList<Show> = ArrayList()

        runBlocking {
            launch(Dispatchers.IO) {
                returnValue = ArrayList(db.showDao().getAllShows())
            }
        }
        return returnValue
    }

    fun getAllUpcomingShows(): ArrayList<UpcomingShow> {
        var returnValue: ArrayList<UpcomingShow> = ArrayList()

        runBlocking {
            launch(Dispatchers.IO) {
                returnValue = ArrayList(db.upcomingShowDao().getAllUpcomingShows())
            }
        }
        return returnValue
    }

    fun deleteAllShows() {
        GlobalScope.launch(Dispatchers.IO) {
            db.showDao().deleteAllShows()
        }
    }

    /**
     * Clears only the upcoming-show table; deleteAllShows empties the show table.
     */
    fun deleteAllUpcomingShows() {
        GlobalScope.launch(Dispatchers.IO) {
            db.upcomingShowDao().deleteAllUpcomingShows()
        }
    }
}
