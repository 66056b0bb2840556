package com.sr.ghostnexus.ui

/**
 * Re-reads the tunnel list so the deleted entry disappears.
 */
suspend fun VpnFragment.deleteTunnelRefresh() {
    refreshList()
}
