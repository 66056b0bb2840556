/*
 * Shows a long toast reporting that clearing failed, with the given detail; the list is not
 * refreshed.
 */
package com.sr.ghostnexus.ui

import android.widget.Toast

fun VpnFragment.clearAllTunnelsFailed(detail: String) {
    Toast.makeText(requireContext(), "Failed to clear: $detail", Toast.LENGTH_LONG).show()
}
