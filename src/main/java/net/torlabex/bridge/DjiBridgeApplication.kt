package net.torlabex.bridge

import android.app.Application
import android.content.Context

import com.secneo.sdk.Helper

/**
 * Installs the SDK helper as early as possible, right after the base
 * context is attached.
 */
class DjiBridgeApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        Helper.install(this)
    }
}
