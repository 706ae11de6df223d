package net.torlabex.bridge.dji

import android.content.Context
import dji.sdk.products.Aircraft
import dji.sdk.sdkmanager.DJISDKManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Registers the DJI Mobile SDK and tracks the connected [Aircraft].
 *
 * Registration: `DJISDKManager.registerApp(ctx, listener)`, then on
 * `onRegister(DJISDKError.REGISTRATION_SUCCESS)` the connection is started with
 * `startConnectionToProduct()`. A connected product that is not an [Aircraft] leaves
 * the aircraft `null`.
 */
object DjiSdkBootstrap {
    /**
     * Copy-on-write lets callbacks iterate while listeners are added or removed.
     */
    internal val listeners = CopyOnWriteArrayList<(Aircraft?) -> Unit>()

    @Volatile
    var aircraft: Aircraft? = null
        internal set

    @Volatile private var started = false

    /** Last known SDK/product status, for the demo status banner. */
    @Volatile
    var statusText: String = "DJI SDK: not registered"
        internal set

    /**
     * Register the app with DJI and begin watching for the connected aircraft.
     *
     *  - [context] any context; its application context is what the SDK needs.
     *
     * Idempotent.
     */
    fun register(context: Context) {
        if (started) return
        // Set before registering, so repeat calls return even if registration fails; registration
        // is never retried here.
        started = true
        statusText = "DJI SDK: registering…"
        DJISDKManager.getInstance().registerApp(context.applicationContext, DjiSdkRegisterCallback())
    }

    /**
     * Trigger (or re-trigger) the connection to the product. No-op before [register]
     * and once an aircraft is already bound; failures are ignored.
     */
    fun ensureConnected() {
        // A product that is not an Aircraft leaves aircraft null, so calls keep re-triggering the
        // connection then.
        if (!started || aircraft != null) return
        runCatching { DJISDKManager.getInstance().startConnectionToProduct() }
    }

    /** Subscribe to aircraft connect/disconnect. Listener fires immediately with the current value. */
    fun onAircraft(listener: (Aircraft?) -> Unit) {
        // Added before the immediate call, so an event landing in between can reach the listener
        // twice; listeners must tolerate repeats.
        listeners += listener
        listener(aircraft)
    }

    fun removeListener(listener: (Aircraft?) -> Unit) {
        // Removal matches by equality, so pass the same function instance given to onAircraft.
        listeners -= listener
    }
}
