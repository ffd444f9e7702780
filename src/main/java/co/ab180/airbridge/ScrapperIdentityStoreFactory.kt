/*
 * Koin definition that creates IdentityStoreImpl from the container's Context; registered as a
 * single, so one instance is shared.
 */
package co.ab180.airbridge

import android.content.Context
import co.ab180.airbridge.internal.scrapper.IdentityStore
import co.ab180.airbridge.internal.scrapper.IdentityStoreImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ScrapperIdentityStoreFactory : Function2<Scope, DefinitionParameters, IdentityStore> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        IdentityStoreImpl(scope.get<Context>())
}
