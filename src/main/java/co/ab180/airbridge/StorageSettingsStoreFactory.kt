/*
 * Koin definition that creates SettingsStoreImpl from Context; ApiService and the public wrappers
 * all receive this single instance.
 */
package co.ab180.airbridge

import android.content.Context
import co.ab180.airbridge.internal.storage.preference.SettingsStore
import co.ab180.airbridge.internal.storage.preference.SettingsStoreImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StorageSettingsStoreFactory : Function2<Scope, DefinitionParameters, SettingsStore> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        SettingsStoreImpl(scope.get<Context>())
}
