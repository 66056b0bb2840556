/*
 * Holds one installed image model's identity, directories, backend and size in bytes.
 */
package com.sr.ghostnexus.ai

import java.io.File

data class InstalledImageModel(
    val id: String,
    val title: String,
    val rootDir: File,
    val modelDir: File,
    val backend: ImageBackend,
    val sizeBytes: Long,
)
