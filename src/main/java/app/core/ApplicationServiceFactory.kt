/*
 * Koin calls this definition function, and each call builds a new NotificationHelper on the owning
 * application's context. Scope and parameters are ignored.
 */
package app.core

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class ApplicationServiceFactory(val app: ApplicationOwner) : (Scope, DefinitionParameters) -> Any {
    override operator fun invoke(scope: Scope, params: DefinitionParameters): Any {
        return NotificationHelper(app.application.applicationContext)
    }
}
