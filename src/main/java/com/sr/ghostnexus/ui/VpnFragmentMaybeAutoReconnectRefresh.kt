package com.sr.ghostnexus.ui

/**
 * Re-reads the tunnel list after an automatic reconnect attempt.
 */
suspend fun VpnFragment.maybeAutoReconnectRefresh() {
    refreshList()
}
