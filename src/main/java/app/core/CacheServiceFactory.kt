/*
 * Koin calls this definition function, and each call builds a new DownloadService on the owning
 * application's context. Scope and parameters are not used.
 */
package app.core

import app.showlist.DownloadService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class CacheServiceFactory(val app: ApplicationOwner) : (Scope, DefinitionParameters) -> Any {
    override operator fun invoke(scope: Scope, params: DefinitionParameters): Any {
        return DownloadService(app.application.applicationContext)
    }
}
