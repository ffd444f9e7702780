// Stand-in: another SDK's geofence and attribution managers, which x6 only constructs.
@file:Suppress("ClassName", "UNUSED_PARAMETER")

package com.braze.managers

import android.content.Context
import bo.app.e1
import bo.app.l5
import bo.app.z1
import com.braze.configuration.BrazeConfigurationProvider

class BrazeGeofenceManager(
    context: Context,
    apiKey: String,
    sessionEventsPublisher: z1,
    configurationProvider: BrazeConfigurationProvider,
    requestContextProvider: l5,
    eventDispatcher: e1
)

class a(context: Context, sessionEventsPublisher: z1, configurationProvider: BrazeConfigurationProvider)
