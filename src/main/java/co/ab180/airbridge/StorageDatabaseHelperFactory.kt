/*
 * Koin definition that creates DatabaseHelper from Context; the event-buffer reset in init may be
 * its first request.
 */
package co.ab180.airbridge

import android.content.Context
import co.ab180.airbridge.internal.storage.database.DatabaseHelper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StorageDatabaseHelperFactory : Function2<Scope, DefinitionParameters, DatabaseHelper> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        DatabaseHelper(scope.get<Context>())
}
