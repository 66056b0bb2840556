/*
 * Holds a tunnel's name and the last state the backend reported through onStateChange, which
 * currentState returns.
 */
package com.sr.ghostnexus.vpn

import com.wireguard.android.backend.Tunnel

class WireGuardTunnel(private val name: String) : Tunnel {

    @Volatile
    private var state: Tunnel.State = Tunnel.State.DOWN

    override fun getName(): String = name

    override fun onStateChange(newState: Tunnel.State) {
        state = newState
    }

    fun currentState(): Tunnel.State = state
}
