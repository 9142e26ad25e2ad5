/*
 * Koin calls this definition function to get the database from CloserDatabase.getInstance for the
 * owning application. Scope and parameters are ignored.
 */
package app.core

import com.torvatec.closer.data.db.CloserDatabase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class DatabaseFactory(val app: ApplicationOwner) : (Scope, DefinitionParameters) -> Any {
    override operator fun invoke(scope: Scope, params: DefinitionParameters): Any {
        return CloserDatabase.getInstance(app.application)
    }
}
