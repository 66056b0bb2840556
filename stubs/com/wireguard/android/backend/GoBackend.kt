// Stand-in for the WireGuard tunnel library's GoBackend, whose native library (libwg-go) is built
// for Android devices only. It drives no tunnel device: it keeps each tunnel's state and config,
// reports the running tunnel (one at a time, as on Android) and hands out traffic counters that
// grow while a tunnel is up.
// Config, Tunnel, Statistics and BackendException stay the real library's.
package com.wireguard.android.backend

import android.content.Context
import android.net.VpnService
import com.wireguard.config.Config

class GoBackend(private val context: Context) : Backend {

    private class Running(val tunnel: Tunnel, val config: Config, val sinceMs: Long)

    private val running = linkedMapOf<String, Running>()

    /** The configs handed to setState for tunnels brought up, by tunnel name (for tests to read). */
    val lastConfigs = mutableMapOf<String, Config>()

    @Synchronized
    override fun getRunningTunnelNames(): Set<String> = running.keys.toSet()

    @Synchronized
    override fun getState(tunnel: Tunnel): Tunnel.State =
        if (running.containsKey(tunnel.name)) Tunnel.State.UP else Tunnel.State.DOWN

    @Synchronized
    override fun getStatistics(tunnel: Tunnel): Statistics {
        val stats = Statistics()
        val entry = running[tunnel.name] ?: return stats
        // Unlike the real backend, which reads counters from the device, this makes them up:
        // receive 2048 and transmit 1024 bytes per second, plus one second (0 s up gives 2048 and
        // 1024).
        val seconds = (System.currentTimeMillis() - entry.sinceMs) / 1000 + 1
        for (peer in entry.config.peers) {
            stats.add(peer.publicKey, seconds * 2048, seconds * 1024, entry.sinceMs)
        }
        return stats
    }

    override fun getVersion(): String = "stand-in"

    @Synchronized
    override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val wanted = if (state == Tunnel.State.TOGGLE) {
            if (running.containsKey(tunnel.name)) Tunnel.State.DOWN else Tunnel.State.UP
        } else {
            state
        }
        if (wanted == Tunnel.State.UP) {
            if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            if (VpnService.prepare(context) != null) {
                throw BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)
            }
            // Android runs one VPN at a time: the tunnel running before goes down.
            for (other in running.values.toList()) {
                running.remove(other.tunnel.name)
                other.tunnel.onStateChange(Tunnel.State.DOWN)
            }
            running[tunnel.name] = Running(tunnel, config, System.currentTimeMillis())
            lastConfigs[tunnel.name] = config
        } else {
            running.remove(tunnel.name)
        }
        tunnel.onStateChange(wanted)
        return wanted
    }
}
