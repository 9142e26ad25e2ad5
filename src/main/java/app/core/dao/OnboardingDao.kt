package app.core.dao

import androidx.room.Dao
import androidx.room.Query
import com.torvatec.closer.data.Onboarding
import java.util.UUID

/**
 * Onboarding videos, stored in the onboarding table (implemented by OnboardingDaoImpl).
 */
@Dao
interface OnboardingDao {
    @Query("SELECT * FROM onboarding WHERE id = :id LIMIT 1")
    fun findOnboarding(id: UUID): Onboarding?
}
