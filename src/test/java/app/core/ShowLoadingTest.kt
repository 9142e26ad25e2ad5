/*
 * Tests the data layer against StubServer and the Robolectric main looper: the presenter's
 * next-live lookup, archive and upcoming-show loading through ShowLoader and
 * UpcomingShowsInteractor, and a Show round trip through ShowRepository. setUp starts the server,
 * keeps its base URL for checks on returned URLs, and empties the shared CloserDatabase so each
 * test's first load goes to the API. Loads report back asynchronously, so tests pass a Recorder as
 * the callback and poll it with await, which drives the main looper between checks. Checks on
 * stored data also go through await, because the shown code does not wait for repository writes to
 * finish.
 */
package app.core

import android.os.Looper
import app.core.dao.ShowRepository
import app.countdown.CountdownScheduler
import app.upcoming.UpcomingShowsInteractor
import app.upcoming.UpcomingShowSeeder
import com.richiehawtin.closer.R
import com.torvatec.closer.data.Media
import com.torvatec.closer.data.MediaType
import com.torvatec.closer.data.Show
import com.torvatec.closer.data.TrackTitle
import com.torvatec.closer.data.UpcomingShow
import com.torvatec.closer.data.VideoSlot
import com.torvatec.closer.data.db.CloserDatabase
import com.torvatec.closer.show_list.DownloadStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ShowLoadingTest {
    /**
     * Base URL returned by StubServer.start(); returned media URLs must begin with it.
     */
    private lateinit var base: String
    private lateinit var db: CloserDatabase

    /**
     * Implements both callback interfaces so one object can record the output of either loader.
     * The fields are volatile because they may be written on a thread other than the one polling
     * them in await. Errors from both interfaces go into the same field as a string resource id,
     * and the message text is dropped.
     */
    private class Recorder : ShowLoader.ShowLoadCallback, UpcomingShowsInteractor.InteractorListener {
        @Volatile var shows: List<Show>? = null
        @Volatile var upcoming: List<UpcomingShow>? = null
        @Volatile var error: Int? = null
        override fun reportShows(shows: ArrayList<Show>) { this.shows = shows }
        override fun reportError(error: String?, messageRes: Int?) { this.error = messageRes }
        override fun reportProgress(percent: Int) {}
        override fun showShows(shows: ArrayList<UpcomingShow>) { upcoming = shows }
        override fun showError(msg: String?, strId: Int?) { error = strId }
    }

    @Before
    fun setUp() {
        base = StubServer.start()
        db = CloserDatabase.getInstance(RuntimeEnvironment.getApplication())
        // The database outlives each test's application object: start from empty tables.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
    }

    @After
    fun tearDown() {
        // Clears the global Koin context so it does not carry over into the next test.
        stopKoin()
    }

    /** Runs the main looper (Retrofit posts its callbacks there) until value() gives a result. */
    private fun <T> await(value: () -> T?): T {
        // Gives up after ten seconds of real time. Each round idles the looper and reads value()
        // before checking the deadline, so at least one read always happens; after the deadline,
        // check throws IllegalStateException with "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs every task already queued on the main looper, so callbacks posted since the
            // last round have run before value() is read.
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Each call builds a fresh presenter with its own interactors, so the failed case below starts
     * with no current show.
     */
    private fun presenter() = CountdownPresenter(null, NextLiveInteractor(), CountdownScheduler(), ShowLoader(db),
            UpcomingShowsInteractor(db), UpcomingShowSeeder(db), File("."))

    @Test
    fun nextLiveIsLiveNowAndAFailedRequestMeansNoLive() {
        val presenter = presenter()
        // The presenter is its own listener here; await returns once currentShow is set from the
        // live response.
        presenter.nextLiveInteractor.loadNextLive(presenter)
        val show = await { presenter.currentShow }
        assertEquals(LiveStage.NOW_LIVE, presenter.stage)
        assertEquals("Closer Live", show.title)
        assertTrue(show.url_master.startsWith("${base}media/"))

        // The second presenter hits a 503 on the live endpoint. await returns the first non-null
        // stage, so the assertion checks the first stage the failure sets.
        StubServer.fail("live", 503)
        val failed = presenter()
        failed.nextLiveInteractor.loadNextLive(failed)
        assertEquals(LiveStage.NO_UPCOMING_LIVE, await { failed.stage })
        assertNull(failed.currentShow)
    }

    @Test
    fun archiveLoadsFromTheApiIsStoredAndServedFromTheStoreNextTime() {
        // With the store empty, the first load goes to the API, gets the 500 and reports
        // R.string.error_general. The next load in the same test succeeds, so the test relies on
        // the failure being used up by one request.
        StubServer.fail("archive", 500)
        val failed = Recorder()
        ShowLoader(db).loadShows(failed)
        assertEquals(R.string.error_general, await { failed.error })

        val first = Recorder()
        ShowLoader(db).loadShows(first)
        val shows = await { first.shows }
        // The three archive shows keep API order, and only the third is unavailable; each has five
        // active streams and three tracks.
        assertEquals(listOf(true, true, false), shows.map { it.isAvailable })
        shows.forEach { assertEquals(5, it.activeStreams.size); assertEquals(3, it.tracklist.size) }
        assertTrue(shows[0].masterAudio.uri.startsWith(base))

        // Waits until all three shows are in the store, because the store may be written after the
        // load has reported.
        await { ShowRepository.getAllShows().takeIf { it.size == 3 } }
        val second = Recorder()
        ShowLoader(db).loadShows(second) // answered from the store, before this returns
        // Compared as maps keyed by id, so order is not asserted, but streams and tracklist must
        // both come back from the store unchanged.
        assertEquals(shows.associate { it.id to it.streams + it.tracklist },
                second.shows!!.associate { it.id to it.streams + it.tracklist })
    }

    @Test
    fun upcomingShowsLoadFromTheApiAndAreStored() {
        val first = Recorder()
        UpcomingShowsInteractor(db).loadShows(first)
        val shows = await { first.upcoming }
        assertEquals(listOf(true, true, false), shows.map { it.isLiveStreamed })

        await { ShowRepository.getAllUpcomingShows().takeIf { it.size == 3 } }
        val second = Recorder()
        UpcomingShowsInteractor(db).loadShows(second)
        // Compared as sets because the order read back from the store is not checked.
        assertEquals(shows.toSet(), second.upcoming!!.toSet())
    }

    @Test
    fun showRoundTripsThroughTheRepositoryWithTracklistAndStreams() {
        // The random id cannot match another row. The two tracks and the video and audio media
        // test the nested data the repository must rebuild.
        val show = Show(UUID.randomUUID(), "Sat, 14 Mar 2026, 23:00", 480088, 10, "Session", "Berlin", "t.png", "p.png",
                listOf(TrackTitle(0, "Opening"), TrackTitle(3, "Second")),
                listOf(Media(MediaType.VIDEO, "Top", VideoSlot.TOP, 160044, "top-1ch.wav"),
                        Media(MediaType.AUDIO, "Master", VideoSlot.AUDIO_STEREO, 320044, "master-2ch.wav")),
                12.5f, DownloadStatus.DOWNLOADING)
        ShowRepository.insertAllShows(listOf(show))
        // Comparing through toString checks every field, nested lists included, in one assertion.
        assertEquals(show.toString(), await { ShowRepository.getShowById(show.id) }.toString())

        // The status update is polled because the test does not rely on the write having finished
        // when the call returns.
        ShowRepository.updateShowStatus(DownloadStatus.DOWNLOADED, show.id)
        await { ShowRepository.getShowById(show.id)?.takeIf { it.downloadStatus == DownloadStatus.DOWNLOADED } }
        ShowRepository.deleteAllShows()
        // await treats null as "not yet", so an empty table maps to true and anything else maps to
        // null.
        await { if (ShowRepository.getAllShows().isEmpty()) true else null }
    }
}
