package co.ab180.airbridge.internal.context

import android.app.Activity
import android.app.Application
import android.os.Bundle
import co.ab180.airbridge.internal.LifecycleHandler
import co.ab180.airbridge.internal.LifecycleHandler.LifecycleState

/**
 * Keeps the app and turns its activities' lifecycle into LifecycleHandler events: LAUNCHED for the
 * first activity, FOREGROUNDED when the app comes back, BACKGROUNDED when its last activity stops.
 */
object ContextHolder {
    @Volatile
    private var application: Application? = null

    /**
     * Changed only by lifecycle callbacks, which Android calls on the main thread, and by detach.
     */
    private var launched = false
    private var startedActivities = 0
    private var backgrounded = false

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Only the first activity created in the process counts as a launch, until detach
            // resets the flag.
            if (!launched) {
                launched = true
                LifecycleHandler.enqueue(LifecycleState.LAUNCHED, activity.intent)
            }
        }

        override fun onActivityStarted(activity: Activity) {
            startedActivities += 1
            // The count is 1 only when no other activity is started. backgrounded keeps the very
            // first start from counting as a return.
            if (startedActivities == 1 && backgrounded) {
                backgrounded = false
                LifecycleHandler.enqueue(LifecycleState.FOREGROUNDED, activity.intent, checkReferrer = true)
            }
        }

        override fun onActivityStopped(activity: Activity) {
            // Android starts the next activity before stopping the previous one, so switching
            // keeps the count above 0 and reports no background.
            startedActivities -= 1
            if (startedActivities == 0) {
                backgrounded = true
                LifecycleHandler.enqueue(LifecycleState.BACKGROUNDED, activity.intent)
            }
        }

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * Registers the callbacks once; later calls keep the app already attached.
     */
    @Synchronized
    fun attach(application: Application) {
        // Registering the callbacks twice would double every count and every event.
        if (this.application != null) return
        this.application = application
        application.registerActivityLifecycleCallbacks(callbacks)
    }

    /**
     * Lets go of the app and of what its activities have done.
     */
    @Synchronized
    fun detach() {
        application?.unregisterActivityLifecycleCallbacks(callbacks)
        application = null
        // Reset so that a later attach counts afresh and reports LAUNCHED again.
        launched = false
        startedActivities = 0
        backgrounded = false
    }
}
