package com.sr.ghostnexus.ui

import android.widget.Toast

/**
 * The count is the number of incomplete installs removed before the call.
 */
private fun AiFragment.showOrphanedCleanupToast(removed: Int) {
    Toast.makeText(requireContext(), "Cleaned up $removed incomplete image model install(s).", Toast.LENGTH_LONG).show()
    // The installed list, catalog and download status are refreshed after the message so they
    // reflect the removed installs.
    refreshInstalledImageModels()
    renderModelCatalog()
    refreshDownloadStatus()
}
