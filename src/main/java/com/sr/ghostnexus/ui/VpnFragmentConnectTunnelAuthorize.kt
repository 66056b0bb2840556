/*
 * Handles a backend failure when connecting a tunnel. If VPN permission is missing, it asks the
 * user for it and remembers the tunnel; otherwise it shows the reason and refreshes the list.
 */
package com.sr.ghostnexus.ui

import android.widget.Toast

import com.wireguard.android.backend.BackendException

fun VpnFragment.connectTunnelAuthorize(e: BackendException, name: String) {
    if (e.reason == BackendException.Reason.VPN_NOT_AUTHORIZED) {
        val prepareIntent = manager.prepareVpnIntent()
        // A null intent falls through to the error toast and refresh below.
        if (prepareIntent != null) {
            // Remember the tunnel and ask the user for VPN permission
            pendingConnectName = name
            vpnPermissionLauncher.launch(prepareIntent)
            // Returning here skips the error toast and refresh while the permission request is
            // open.
            return
        }
    }
    Toast.makeText(requireContext(), "VPN error: ${e.reason}", Toast.LENGTH_LONG).show()
    refreshList()
}
