/*
 * Checks the device-info API: attribution after a click, device aliases on events, the UUID, and
 * the advertising id. The advertising id is read from a service the test registers with
 * Robolectric's shadow application. value hands a getter a Result and waits until it completes or
 * fails.
 */
package co.ab180.airbridge

import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Parcel
import co.ab180.airbridge.internal.network.model.EventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DeviceInfoTest : SdkTest() {
    private fun <T> value(call: (AirbridgeCallback<T>) -> Unit): Result<T> = Result<T>().also { result ->
        call(result)
        await("callback") { "complete" in result.calls || "failure" in result.calls }
    }

    @Test
    fun `device info answers the attribution of the last click, and aliases ride on events`() {
        init()
        val click = Result<Boolean>()
        Airbridge.click("https://shop.airbridge.io/summer-sale", click)
        await("click") { click.calls.isNotEmpty() }
        Airbridge.setDeviceAlias("campaign", "summer")
        Airbridge.setDeviceAlias("store", "north")
        // Of the two aliases set, store is removed again, so only campaign must reach the
        // foreground event.
        Airbridge.removeDeviceAlias("store")

        Airbridge.startTracking()
        val attribution = value(Airbridge.getDeviceInfo()::getAttributionResult)

        assertEquals(listOf("success", "complete"), attribution.calls)
        assertEquals("attributed", attribution.value?.get("result"))
        assertEquals("https://shop.airbridge.io/summer-sale", attribution.value?.get("trackingLink"))
        val device = awaitReceived(EventType.FOREGROUND).single().body.getAsJsonObject("device")
        assertEquals("""{"campaign":"summer"}""", device.get("alias").toString())
        // The UUID the API answers must equal the one events carry.
        assertEquals(value(Airbridge.getDeviceInfo()::getUUID).value, device.get("uuid").asString)
    }

    @Test
    fun `the advertising id comes from the device's service, and is null where there is none`() {
        init()
        // Checks the interface token that transact writes, then answers code 1 with an id string
        // and any other code with 1.
        val service = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                // writeNoException writes the header that readException on the calling side reads
                // before the payload.
                reply!!.writeNoException()
                if (code == 1) reply.writeString("ad-id-1") else reply.writeInt(1)
                return true
            }
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
            ComponentName("com.google.android.gms", "AdvertisingIdService"),
            service
        )

        // The 1 written for code 2 must come out as true, the second field of AdvertisingIdInfo.
        assertEquals(AdvertisingIdInfo("ad-id-1", true), value(Airbridge.getDeviceInfo()::getGoogleAdvertisingIdInfo).value)
        // Nothing is registered for the other lookup's intent, so it must answer null.
        assertNull(value(Airbridge.getDeviceInfo()::getHuaweiAdvertisingIdInfo).value)
    }
}
