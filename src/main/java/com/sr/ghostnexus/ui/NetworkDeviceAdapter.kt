/*
 * Shows a fixed list of NetworkDevice entries in a RecyclerView. onCreateViewHolder inflates one
 * row binding per holder, and onBindViewHolder passes the device at that position to
 * DeviceViewHolder.bind, which fills in the IP, hostname, online status, response time and an icon
 * picked from the hostname. The adapter keeps the list it was given and calls no notify method, so
 * any later change to the rows must be signalled from outside.
 */
package com.sr.ghostnexus.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sr.ghostnexus.databinding.ItemNetworkDeviceBinding

class NetworkDeviceAdapter(
    private val devices: List<NetworkDevice>
) : RecyclerView.Adapter<NetworkDeviceAdapter.DeviceViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        // attachToParent is false because RecyclerView attaches the row view itself.
        val binding = ItemNetworkDeviceBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return DeviceViewHolder(binding)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.bind(devices[position])
    }

    override fun getItemCount(): Int = devices.size

    inner class DeviceViewHolder(private val binding: ItemNetworkDeviceBinding) : 
        RecyclerView.ViewHolder(binding.root) {

        fun bind(device: NetworkDevice) {
            binding.deviceIp.text = device.ip
            binding.deviceHostname.text = device.hostname
            
            // The offline branch hides the response time with GONE. A recycled row that last
            // showed an online device therefore never shows a stale time.
            if (device.isReachable) {
                binding.deviceStatus.text = "Online"
                binding.deviceStatus.setTextColor(itemView.context.getColor(android.R.color.holo_green_light))
                binding.responseTime.text = "${device.responseTime}ms"
                binding.responseTime.visibility = View.VISIBLE
            } else {
                binding.deviceStatus.text = "Offline"
                binding.deviceStatus.setTextColor(itemView.context.getColor(android.R.color.holo_red_light))
                binding.responseTime.visibility = View.GONE
            }

            // Set device icon based on hostname
            binding.deviceIcon.text = when {
                // The checks run top to bottom and the first match wins. For example, a hostname
                // "router-laptop" gets the router icon, and the exact "This Device" test is
                // reached only when no keyword matched.
                device.hostname.contains("router", ignoreCase = true) -> "\ud83c\udf10"
                device.hostname.contains("phone", ignoreCase = true) -> "\ud83d\udcf1"
                device.hostname.contains("laptop", ignoreCase = true) -> "\ud83d\udcbb"
                device.hostname.contains("desktop", ignoreCase = true) -> "\ud83d\udda5\ufe0f"
                device.hostname.contains("printer", ignoreCase = true) -> "\ud83d\udda8\ufe0f"
                device.hostname == "This Device" -> "\ud83d\udccd"
                else -> "\ud83d\udce1"
            }
        }
    }
}
