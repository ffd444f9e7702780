/*
 * Koin definition that creates DeviceInfoScraperImpl from the container's Context, which init
 * binds to the Application; it is built lazily, once.
 */
package co.ab180.airbridge

import android.content.Context
import co.ab180.airbridge.internal.scrapper.DeviceInfoScraper
import co.ab180.airbridge.internal.scrapper.DeviceInfoScraperImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ScrapperDeviceInfoScraperFactory : Function2<Scope, DefinitionParameters, DeviceInfoScraper> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        DeviceInfoScraperImpl(scope.get<Context>())
}
