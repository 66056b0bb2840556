/*
 * Unloads the image engine, then updates the status text and the UI state.
 */
package com.sr.ghostnexus.ui

private suspend fun AiFragment.unloadRemovedImageEngine() {
    imageEngine.unload()
    setEngineStatus("Engine: image model removed")
    refreshUiState()
}
