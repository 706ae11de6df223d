/*
 * Receives the DJI SDK's registration and product events and writes the results into
 * DjiSdkBootstrap's shared aircraft, statusText and listeners. A successful registration starts
 * the product connection. Connect, change and disconnect events then replace the aircraft, refresh
 * the status text and notify subscribers. Component, database and init events are ignored.
 */
package net.torlabex.bridge.dji

import android.util.Log
import dji.common.error.DJIError
import dji.common.error.DJISDKError
import dji.sdk.base.BaseComponent
import dji.sdk.base.BaseProduct
import dji.sdk.products.Aircraft
import dji.sdk.sdkmanager.DJISDKInitEvent
import dji.sdk.sdkmanager.DJISDKManager

/** Registration and product callback used by [DjiSdkBootstrap.register]. */
internal class DjiSdkRegisterCallback internal constructor() : DJISDKManager.SDKManagerCallback {
        override fun onRegister(error: DJIError?) {
            DjiSdkBootstrap.statusText =
                if (error == DJISDKError.REGISTRATION_SUCCESS) {
                    // Connection starts only on a successful registration; any other result,
                    // including a null error, is reported as a failure.
                    DJISDKManager.getInstance().startConnectionToProduct()
                    "DJI SDK: registered — waiting for aircraft"
                } else {
                    "DJI SDK: registration failed (${error?.description})"
                }
            Log.i("DjiSdkBootstrap", DjiSdkBootstrap.statusText)
        }

        override fun onProductConnect(product: BaseProduct?) {
            DjiSdkBootstrap.aircraft = product as? Aircraft
            DjiSdkBootstrap.statusText = DjiSdkBootstrap.aircraft
                ?.let { "DJI: ${it.model?.displayName ?: "aircraft"} connected" }
                ?: "DJI: product connected (not an aircraft)"
            // Listeners are notified only after aircraft and statusText are updated, so any
            // listener reading either sees the new values.
            DjiSdkBootstrap.listeners.forEach { it(DjiSdkBootstrap.aircraft) }
        }

        override fun onProductDisconnect() {
            DjiSdkBootstrap.aircraft = null
            DjiSdkBootstrap.statusText = "DJI: aircraft disconnected"
            DjiSdkBootstrap.listeners.forEach { it(null) }
        }

        /**
         * A changed product is handled as a fresh connect, replacing the aircraft and notifying
         * listeners again.
         */
        override fun onProductChanged(product: BaseProduct?) = onProductConnect(product)

        override fun onComponentChange(
            key: BaseProduct.ComponentKey?,
            old: BaseComponent?,
            component: BaseComponent?,
        ) = Unit

        override fun onDatabaseDownloadProgress(current: Long, total: Long) = Unit

        override fun onInitProcess(event: DJISDKInitEvent?, total: Int) = Unit
    }
