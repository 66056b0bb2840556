package com.sr.ghostnexus.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

/**
 * WireGuardManager - Manages VPN tunnel connections using the WireGuard GoBackend.
 */
class WireGuardManager private constructor(context: Context) {

    /**
     * The application context is kept so the singleton does not hold an Activity alive.
     */
    private val appContext: Context = context.applicationContext

    /**
     * The WireGuard GoBackend instance for tunnel management.
     * Uses Android VpnService to create the tunnel interface.
     */
    val backend: Backend = GoBackend(appContext)

    /**
     * Tunnel objects are cached by name so the backend always sees the same instance for a name
     * and its state callbacks reach the object later queried. The map is not synchronized.
     */
    private val tunnels = mutableMapOf<String, WireGuardTunnel>()

    fun getTunnel(name: String): WireGuardTunnel {
        // Any name, even one with no stored config, gets a tunnel created on first lookup.
        return tunnels.getOrPut(name) { WireGuardTunnel(name) }
    }

    fun getState(name: String): Tunnel.State {
        return getTunnel(name).currentState()
    }

    fun setState(name: String, state: Tunnel.State, config: Config?): Tunnel.State {
        return backend.setState(getTunnel(name), state, config)
    }

    fun getStatistics(name: String): Statistics {
        return backend.getStatistics(getTunnel(name))
    }

    /**
     * Checks if the app has VPN permission to create tunnels.
     * @return true if VPN permission is granted, false otherwise
     */
    fun hasVpnPermission(): Boolean {
        // prepare returns an Intent only while user consent is still needed, so null means
        // permission is held.
        return VpnService.prepare(appContext) == null
    }

    /**
     * Prepares VPN permission request intent.
     * @return Intent to request VPN permission, or null if already granted
     */
    fun prepareVpnIntent(): Intent? {
        return VpnService.prepare(appContext)
    }

    companion object {
        @Volatile
        private var instance: WireGuardManager? = null

        fun getInstance(context: Context): WireGuardManager {
            // Double-checked locking: the volatile read skips the lock once set, and the second
            // check inside the lock stops two threads from both building a manager.
            return instance ?: synchronized(this) {
                instance ?: WireGuardManager(context).also { instance = it }
            }
        }
    }
}
