/*
 * Only calls the fragment's refreshList, with no toast.
 */
package com.sr.ghostnexus.ui

fun VpnFragment.clearAllTunnelsRefresh() {
    refreshList()
}
