/*
 * Shows a long delete-failure toast; unlike the connect failures, it does not refresh the list.
 */
package com.sr.ghostnexus.ui

import android.widget.Toast

fun VpnFragment.deleteTunnelFailed(detail: String) {
    Toast.makeText(requireContext(), "Failed to delete: $detail", Toast.LENGTH_LONG).show()
}
