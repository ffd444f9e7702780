/*
 * Calls Airbridge.init from Application.onCreate, before any activity is created, with the app
 * name shop.
 */
package example

import android.app.Application
import co.ab180.airbridge.Airbridge
import co.ab180.airbridge.AirbridgeConfig

class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Airbridge.init(this, AirbridgeConfig(name = "shop", token = "example-app-token"))
    }
}
