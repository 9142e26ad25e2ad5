/*
 * Builds, during construction, a fixed list of three upcoming shows, each given a fresh random
 * UUID, with the first two flagged as live-streamed and the third not.
 */
package app.upcoming

import com.torvatec.closer.data.UpcomingShow
import com.torvatec.closer.data.db.CloserDatabase
import java.util.UUID

/**
 * The database parameter is a plain constructor parameter rather than a property, so only
 * initializer code can reach it.
 */
class UpcomingShowSeeder(database: CloserDatabase) {

    init {
        // Every construction builds the list with new random ids, so the ids differ between
        // instances.
        val showsToSeed: List<UpcomingShow> = listOf(
            UpcomingShow(id = UUID.randomUUID(), date = "Fri, 12 April 2019", location = "Miami", title = "Resistance Miami at historic Virginia Key beach park", isLiveStreamed = true),
            UpcomingShow(id = UUID.randomUUID(), date = "Fri, 19 April 2019", location = "Rotterdam", title = "Toffler presents Sam Keller", isLiveStreamed = true),
            UpcomingShow(id = UUID.randomUUID(), date = "Sat, 20 April 2019", location = "Edinburgh", title = "Terminal v festival - the rising - easter 2019", isLiveStreamed = false)
        )
    }

    /**
     * Declares no members, so implementing it requires no methods.
     */
    interface SeedCallback {
    }
}
