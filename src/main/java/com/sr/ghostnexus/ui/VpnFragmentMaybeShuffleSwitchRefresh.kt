/*
 * Hides the shuffle overlay first, then calls refreshList, with no toast.
 */
package com.sr.ghostnexus.ui

fun VpnFragment.maybeShuffleSwitchRefresh() {
    hideShuffleOverlay()
    refreshList()
}
