/*
 * Renders a fixed list of PortScanResult rows in a RecyclerView. onBindViewHolder passes each
 * result to PortResultViewHolder.bind. For an open port, bind shows the port, service, status,
 * response time and an icon chosen from the lowercased service name. For a closed port, it shows
 * the port, service, a closed status and a fixed icon, with the response time hidden. The list is
 * used as given, and no notify calls are made here.
 */
package com.sr.ghostnexus.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sr.ghostnexus.databinding.ItemPortScanResultBinding

class PortScanResultAdapter(
    private val results: List<PortScanResult>
) : RecyclerView.Adapter<PortScanResultAdapter.PortResultViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PortResultViewHolder {
        val binding = ItemPortScanResultBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return PortResultViewHolder(binding)
    }

    override fun onBindViewHolder(holder: PortResultViewHolder, position: Int) {
        holder.bind(results[position])
    }

    override fun getItemCount(): Int = results.size

    inner class PortResultViewHolder(private val binding: ItemPortScanResultBinding) : 
        RecyclerView.ViewHolder(binding.root) {

        fun bind(result: PortScanResult) {
            binding.portNumber.text = result.port.toString()
            binding.serviceName.text = result.service
            
            // Both branches set the status, the response time visibility and the icon. A recycled
            // row therefore never keeps values from a result of the other state.
            if (result.isOpen) {
                binding.portStatus.text = "OPEN"
                binding.portStatus.setTextColor(itemView.context.getColor(android.R.color.holo_green_light))
                binding.responseTime.text = "${result.responseTime}ms"
                // The icon match on the lowercased service name is exact. "HTTPS" matches, but a
                // name like "http-proxy" falls through to the default icon.
                binding.responseTime.visibility = View.VISIBLE
                
                // Set service icon based on service name
                binding.serviceIcon.text = when (result.service.lowercase()) {
                    "http", "https" -> "\ud83c\udf10"
                    "ftp" -> "\ud83d\udcc1"
                    "ssh" -> "\ud83d\udd10"
                    "telnet" -> "\ud83d\udcdf"
                    "smtp", "imap", "pop3", "imaps", "pop3s" -> "\ud83d\udce7"
                    "dns" -> "\ud83c\udf0d"
                    "mysql", "postgresql", "sql server" -> "\ud83d\uddc4\ufe0f"
                    "rdp" -> "\ud83d\udda5\ufe0f"
                    "vnc" -> "\ud83d\udc41\ufe0f"
                    else -> "\ud83d\udd0c"
                }
            } else {
                binding.portStatus.text = "CLOSED"
                binding.portStatus.setTextColor(itemView.context.getColor(android.R.color.holo_red_light))
                binding.responseTime.visibility = View.GONE
                // Closed ports always get this icon, whatever the service.
                binding.serviceIcon.text = "\u274c"
            }
        }
    }
}
