/*
 * Each invoke() resolves a NotificationHelper from Koin, using the given scope, or the root scope
 * when that is null, with the optional qualifier and parameters. The lookup therefore happens only
 * when the function is called.
 */
package app.showlist

import app.core.NotificationHelper
import org.koin.core.Koin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class LazyServiceFactory(
    private val koin: Koin,
    private val qualifier: Qualifier?,
    private val scope: Scope?,
    private val parameters: ParametersDefinition?
) : Function0<NotificationHelper> {

    override fun invoke(): NotificationHelper =
        (scope ?: koin.rootScope).get(
            NotificationHelper::class, qualifier,
            parameters
        )
}
