/*
 * Shows a long config-error toast with the detail, then calls refreshList.
 */
package com.sr.ghostnexus.ui

import android.widget.Toast

fun VpnFragment.connectTunnelConfigError(detail: String) {
    Toast.makeText(requireContext(), "Config error: $detail", Toast.LENGTH_LONG).show()
    refreshList()
}
