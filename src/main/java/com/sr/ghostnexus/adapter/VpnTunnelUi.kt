/*
 * Immutable row state for one tunnel, compared field by field when diffing.
 */
package com.sr.ghostnexus.adapter

data class VpnTunnelUi(
    val name: String,
    val isUp: Boolean,
    val rxBytes: Long,
    val txBytes: Long,
    val isFavorite: Boolean,
    val isShuffleSelected: Boolean
)
