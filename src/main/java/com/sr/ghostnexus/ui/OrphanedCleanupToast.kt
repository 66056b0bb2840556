package com.sr.ghostnexus.ui

import android.widget.Toast

import kotlin.jvm.internal.Ref

/**
 * The count arrives boxed in a Ref.IntRef, so it reads whatever value was accumulated before the
 * call.
 */
private fun AiFragment.showOrphanedCleanupToast(removed: Ref.IntRef) {
    Toast.makeText(requireContext(), "Cleaned up ${removed.element} incomplete image model install(s).", Toast.LENGTH_LONG).show()
    // The installed list, catalog and download status are refreshed after the message so they
    // reflect the removed installs.
    refreshInstalledImageModels()
    renderModelCatalog()
    refreshDownloadStatus()
}
