/*
 * Describes one ROM file by name, path, size in bytes and last-modified value.
 */
package com.sr.ghostnexus.games

data class RomEntry(
    val name: String,
    val path: String,
    val sizeBytes: Long,
    val lastModified: Long,
)
