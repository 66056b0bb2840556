/*
 * Shows a long disconnect-failure toast with the detail, then calls refreshList.
 */
package com.sr.ghostnexus.ui

import android.widget.Toast

fun VpnFragment.disconnectTunnelFailed(detail: String) {
    Toast.makeText(requireContext(), "Failed to disconnect: $detail", Toast.LENGTH_LONG).show()
    refreshList()
}
