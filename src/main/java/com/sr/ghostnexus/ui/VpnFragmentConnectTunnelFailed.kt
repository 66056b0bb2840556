/*
 * Shows a long connect-failure toast with the detail, then calls refreshList.
 */
package com.sr.ghostnexus.ui

import android.widget.Toast

fun VpnFragment.connectTunnelFailed(detail: String) {
    Toast.makeText(requireContext(), "Failed to connect: $detail", Toast.LENGTH_LONG).show()
    refreshList()
}
