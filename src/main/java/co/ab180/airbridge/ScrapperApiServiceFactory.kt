/*
 * Koin definition that builds ApiServiceImpl from the container's Context and SettingsStore; as a
 * single in init, it runs at most once, on first lookup.
 */
package co.ab180.airbridge

import android.content.Context
import co.ab180.airbridge.internal.scrapper.ApiService
import co.ab180.airbridge.internal.scrapper.ApiServiceImpl
import co.ab180.airbridge.internal.storage.preference.SettingsStore
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ScrapperApiServiceFactory : Function2<Scope, DefinitionParameters, ApiService> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ApiServiceImpl(
        scope.get<Context>(),
        scope.get<SettingsStore>()
    )
}
