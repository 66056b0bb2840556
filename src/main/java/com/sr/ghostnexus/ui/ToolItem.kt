/*
 * Holds one tool list entry; isAvailable defaults to false when omitted.
 */
package com.sr.ghostnexus.ui

data class ToolItem(
    val id: String,
    val title: String,
    val description: String,
    val icon: String,
    val isAvailable: Boolean = false
)
