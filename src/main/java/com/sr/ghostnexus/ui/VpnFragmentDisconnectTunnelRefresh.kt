/*
 * Calls refreshList alone; no message is shown.
 */
package com.sr.ghostnexus.ui

fun VpnFragment.disconnectTunnelRefresh() {
    refreshList()
}
