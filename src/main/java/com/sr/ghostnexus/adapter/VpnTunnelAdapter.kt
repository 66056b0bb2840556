/*
 * Renders VpnTunnelUi rows with a toggle, a favorite star, a shuffle button and a long press, and
 * hands each interaction to a constructor callback without changing any state itself. ListAdapter
 * diffs each submitted list through Diff. The star and shuffle callbacks receive the inverse of
 * the item's current flag, so the row shows the new state only after the caller submits an updated
 * list.
 */
package com.sr.ghostnexus.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.sr.ghostnexus.databinding.ItemVpnTunnelBinding

class VpnTunnelAdapter(
    private val onToggle: (item: VpnTunnelUi, isChecked: Boolean) -> Unit,
    private val onLongPress: (item: VpnTunnelUi) -> Unit,
    private val onFavorite: (item: VpnTunnelUi, isFavorite: Boolean) -> Unit,
    private val onShuffle: (item: VpnTunnelUi, isShuffleSelected: Boolean) -> Unit
) : ListAdapter<VpnTunnelUi, VpnTunnelAdapter.ViewHolder>(Diff()) {

    class ViewHolder(val binding: ItemVpnTunnelBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemVpnTunnelBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.binding.tunnelName.text = item.name
        // The listener is removed first so that setting isChecked on a recycled holder does not
        // call onToggle with the previous row's item.
        holder.binding.tunnelToggle.setOnCheckedChangeListener(null) // Prevent recycling glitches

        holder.binding.tunnelToggle.isChecked = item.isUp
        holder.binding.tunnelToggle.setOnCheckedChangeListener { _, isChecked ->
            onToggle(item, isChecked)
        }

        // Favorite star UI
        holder.binding.tunnelFavoriteButton.isSelected = item.isFavorite
        holder.binding.tunnelFavoriteButton.setImageResource(
            if (item.isFavorite) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off
        )
        // The star uses the same pair of tint colors as the shuffle button: one when the flag is
        // set, the other when it is not.
        holder.binding.tunnelFavoriteButton.setColorFilter(
            if (item.isFavorite) 0xFFB7FF3C.toInt() else 0xFF6F6F6F.toInt()
        )
        holder.binding.tunnelFavoriteButton.setOnClickListener {
            onFavorite(item, !item.isFavorite)
        }

        // Shuffle button UI
        holder.binding.tunnelShuffleButton.isSelected = item.isShuffleSelected
        holder.binding.tunnelShuffleButton.setColorFilter(
            if (item.isShuffleSelected) 0xFFB7FF3C.toInt() else 0xFF6F6F6F.toInt()
        )
        holder.binding.tunnelShuffleButton.setOnClickListener {
            onShuffle(item, !item.isShuffleSelected)
        }

        // Returning true consumes the long press.
        holder.binding.root.setOnLongClickListener {
            onLongPress(item)
            true
        }
    }

    private class Diff : DiffUtil.ItemCallback<VpnTunnelUi>() {
        /**
         * The name is the row's identity, so two tunnels with the same name count as one row.
         */
        override fun areItemsTheSame(oldItem: VpnTunnelUi, newItem: VpnTunnelUi) =
            oldItem.name == newItem.name
        /**
         * Data-class equality compares all six fields, so a change in rxBytes or txBytes alone
         * also counts as changed content and causes a rebind.
         */
        override fun areContentsTheSame(oldItem: VpnTunnelUi, newItem: VpnTunnelUi) =
            oldItem == newItem
    }
}
