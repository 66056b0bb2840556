/*
 * Renders a fixed list of ToolItem entries as RecyclerView rows and passes row taps to the
 * callback supplied by the owner. onCreateViewHolder inflates one ItemToolBinding per holder, and
 * onBindViewHolder hands the item at the position to ToolViewHolder.bind. bind sets the text,
 * picks a drawable from the tool id and applies enabled or disabled styling. The list is kept as
 * given and never changed here, so the item count is simply its size.
 */
package com.sr.ghostnexus.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.sr.ghostnexus.R
import com.sr.ghostnexus.databinding.ItemToolBinding

class ToolsAdapter(
    private val tools: List<ToolItem>,
    private val onToolClick: (ToolItem) -> Unit
) : RecyclerView.Adapter<ToolsAdapter.ToolViewHolder>() {

    inner class ToolViewHolder(private val binding: ItemToolBinding) : RecyclerView.ViewHolder(binding.root) {
        
        fun bind(tool: ToolItem) {
            // Set the tool icon using drawable resource
            binding.toolIcon.setImageResource(resolveIcon(tool.id))
            
            // Set tool title
            binding.toolTitle.text = tool.title
            
            // Set tool description
            binding.toolDescription.text = tool.description
            
            // Both branches set every color, alpha and label visibility because holders are
            // recycled, so a row last bound to an unavailable tool would otherwise keep its dimmed
            // look.
            if (tool.isAvailable) {
                // Show as available
                binding.toolTitle.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_primary))
                binding.toolDescription.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_secondary))
                binding.toolIcon.alpha = 1.0f
                binding.toolIcon.setColorFilter(ContextCompat.getColor(itemView.context, R.color.text_primary))
                binding.comingSoonLabel.visibility = View.GONE
            } else {
                // Show as unavailable
                binding.toolTitle.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_disabled))
                binding.toolDescription.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_disabled))
                binding.toolIcon.alpha = 0.5f
                binding.toolIcon.setColorFilter(ContextCompat.getColor(itemView.context, R.color.text_disabled))
                binding.comingSoonLabel.visibility = View.VISIBLE
            }
            
            // Set click listener
            binding.root.setOnClickListener { 
                // The lambda captures this bind's tool, so a recycled row reports the item it now
                // shows; rows of unavailable tools still get the listener, and the callback
                // decides what happens.
                onToolClick(tool)
            }
        }
        
        /**
         * Maps a tool id to a drawable, and an unknown id such as "foo" falls to the generic tools
         * icon; the item's icon string plays no part here.
         */
        private fun resolveIcon(toolId: String): Int {
            return when (toolId) {
                "password_generator" -> R.drawable.ic_key
                "network_scanner" -> R.drawable.ic_computer
                "ghost_secret" -> R.drawable.ic_notepad
                "port_scanner" -> R.drawable.ic_speed
                "device_info" -> R.drawable.ic_person
                "wifi_analyzer" -> R.drawable.ic_wifi
                "ghost_blockchain_stats" -> R.drawable.ic_home
                else -> R.drawable.ic_tools
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ToolViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row's layout params come from it.
        val binding = ItemToolBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ToolViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ToolViewHolder, position: Int) {
        holder.bind(tools[position])
    }

    override fun getItemCount(): Int = tools.size
}
