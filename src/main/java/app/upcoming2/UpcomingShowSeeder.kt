package app.upcoming2

import com.torvatec.closer.data.UpcomingShow
import com.torvatec.closer.data.db.CloserDatabase
import java.util.UUID

class UpcomingShowSeeder(database: CloserDatabase) {

    init {
        // Every construction builds the list with new random ids, so the ids differ between
        // instances.
        val showsToSeed: List<UpcomingShow> = listOf(
            UpcomingShow(id = UUID.randomUUID(), date = "Fri, 12 April 2019", title = "Miami", description = "Resistance Miami at historic Virginia Key beach park", isBannerShow = true),
            UpcomingShow(id = UUID.randomUUID(), date = "Fri, 19 April 2019", title = "Rotterdam", description = "Toffler presents Sam Keller", isBannerShow = true),
            UpcomingShow(id = UUID.randomUUID(), date = "Sat, 20 April 2019", title = "Edinburgh", description = "Terminal v festival - the rising - easter 2019", isBannerShow = false)
        )
    }

    interface SeedCallback {
    }
}
