/*
 * Saves a bitmap to the gallery on the IO dispatcher, then reports success or the failure message
 * in a long toast, but only if the fragment is still attached.
 */
package com.sr.ghostnexus.ui

import android.graphics.Bitmap
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AiFragmentSaveButtonAction(
    private val fragment: AiFragment,
    private val bitmap: Bitmap,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val saveResult = withContext(Dispatchers.IO) { fragment.saveBitmapToGallery(bitmap) }
        // The fragment may have been detached during the IO wait, and requireContext would then
        // throw.
        if (!fragment.isAdded) return
        if (saveResult.isSuccess) {
            Toast.makeText(fragment.requireContext(), "Saved image to gallery.", Toast.LENGTH_LONG).show()
        } else {
            val reason = saveResult.exceptionOrNull()?.message ?: "unknown error"
            Toast.makeText(fragment.requireContext(), "Save failed: $reason", Toast.LENGTH_LONG).show()
        }
    }
}
