/*
 * Flattens WiFi network groups into one RecyclerView list, where each group header row is followed
 * by one row per access point if that group is expanded. setGroups stores the groups and rebuilds
 * the flat row list. The view-type, create and bind callbacks then branch on whether each row is a
 * Group or a Child. Tapping a header flips the expanded flag on that group object and rebuilds the
 * rows, while tapping a network row hands it to onNetworkClick. Row colors come from the companion
 * palette, chosen by each network's colorIndex.
 */
package com.sr.ghostnexus.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sr.ghostnexus.R
import com.sr.ghostnexus.databinding.ItemWifiGroupBinding
import com.sr.ghostnexus.databinding.ItemWifiNetworkBinding

class WiFiGroupedAdapter(
    private val onNetworkClick: (WiFiNetworkInfo) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * Rows actually displayed, derived from groups and rebuilt in full on every change, so positions
   * follow the order of the groups.
   */
  private val items = mutableListOf<WiFiListItem>()
  private var groups = listOf<WiFiNetworkGroup>()

  fun setGroups(newGroups: List<WiFiNetworkGroup>) {
    groups = newGroups
    rebuildItems()
  }

  /**
   * Example: group A expanded with 2 networks and group B collapsed give [Group A, Child, Child,
   * Group B], which is 4 rows. A full refresh is used because expanding a group shifts the
   * position of every later row.
   */
  private fun rebuildItems() {
    items.clear()
    for (group in groups) {
      items.add(WiFiListItem.Group(group))
      if (group.expanded) {
        for (network in group.networks) {
          items.add(WiFiListItem.Child(network))
        }
      }
    }
    notifyDataSetChanged()
  }

  /**
   * Exhaustive over the sealed WiFiListItem, so every row maps to exactly one of the two view
   * types.
   */
  override fun getItemViewType(position: Int): Int {
    return when (items[position]) {
      is WiFiListItem.Group -> TYPE_GROUP
      is WiFiListItem.Child -> TYPE_CHILD
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return if (viewType == TYPE_GROUP) {
      val binding =
          ItemWifiGroupBinding.inflate(LayoutInflater.from(parent.context), parent, false)
      GroupViewHolder(binding)
    } else {
      val binding =
          ItemWifiNetworkBinding.inflate(LayoutInflater.from(parent.context), parent, false)
      ChildViewHolder(binding)
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    when (val item = items[position]) {
      is WiFiListItem.Group -> (holder as GroupViewHolder).bind(item.group)
      is WiFiListItem.Child -> (holder as ChildViewHolder).bind(item.network)
    }
  }

  override fun getItemCount(): Int = items.size

  /**
   * Ranges are inclusive MHz bounds. Values in the gaps, such as 3000, fall through to "Unknown".
   */
  private fun getBandFromFrequency(frequency: Int): String {
    return when {
      frequency in 2412..2484 -> "2.4 GHz"
      frequency in 5170..5825 -> "5 GHz"
      frequency in 5925..7125 -> "6 GHz"
      else -> "Unknown"
    }
  }

  inner class GroupViewHolder(
      private val binding: ItemWifiGroupBinding
  ) : RecyclerView.ViewHolder(binding.root) {

    fun bind(group: WiFiNetworkGroup) {
      // The header summarises its strongest access point. An empty group falls back to -100 dBm,
      // an "Unknown" band and palette slot 0.
      val strongestLevel = group.networks.maxByOrNull { it.level }?.level ?: -100
      val band = group.networks.maxByOrNull { it.level }?.let {
        getBandFromFrequency(it.frequency)
      } ?: "Unknown"
      val colorIndex = group.networks.maxByOrNull { it.level }?.colorIndex ?: 0
      // Negative indices are clamped to 0, because % keeps the sign of a negative operand and
      // would index outside the palette.
      val ssidColor = paletteColor(maxOf(colorIndex, 0))
      val signalColor =
          when {
            // There are three tiers: -60 and above, -79 to -61, and below -79. For example, -72
            // dBm lands in the middle tier.
            strongestLevel >= -60 -> Color.parseColor("#32FF6A")
            strongestLevel >= -79 -> Color.parseColor("#FFD54A")
            else -> Color.parseColor("#FF5A5A")
          }

      binding.groupSsid.text = group.ssid
      binding.groupSsid.setTextColor(ssidColor)
      binding.groupCount.text = "${group.networks.size} AP"
      binding.groupSignal.text = "${strongestLevel} dBm"
      binding.groupSignal.setTextColor(signalColor)
      binding.groupBand.text = band

      binding.groupExpand.setImageResource(
          if (group.expanded) android.R.drawable.arrow_up_float
          else android.R.drawable.arrow_down_float)

      // This mutates the group object itself, so the expanded state persists across rebuildItems
      // and across later setGroups calls that pass the same objects.
      binding.root.setOnClickListener {
        group.expanded = !group.expanded
        rebuildItems()
      }
    }
  }

  inner class ChildViewHolder(
      private val binding: ItemWifiNetworkBinding
  ) : RecyclerView.ViewHolder(binding.root) {

    fun bind(network: WiFiNetworkInfo) {
      // Display SSID
      binding.networkSsid.text = network.ssid

      // Set security icon
      binding.securityIcon.text = network.securityIcon
      // This uses the same clamp as the header, keeping the palette index non-negative.
      val securityBgColor = paletteColor(maxOf(network.colorIndex, 0))
      binding.securityIcon.backgroundTintList =
          ColorStateList.valueOf(securityBgColor)

      // Set security type
      val securityType = getSecurityType(network.capabilities)
      binding.securityType.text = securityType

      // Set signal strength with percentage
      val signalPercentage = network.signalPercentage
      binding.signalStrength.text = "${signalPercentage}%"

      // Set signal quality based on signal strength
      val signalQuality = getSignalQuality(network.level)
      binding.signalQuality.text = signalQuality

      // Set color based on signal level
      val signalColor =
          when {
            network.level >= -60 -> Color.parseColor("#32FF6A")
            network.level >= -79 -> Color.parseColor("#FFD54A")
            else -> Color.parseColor("#FF5A5A")
          }
      binding.signalStrength.setTextColor(signalColor)

      // Channel and band info
      val channel = getChannelFromFrequency(network.frequency)
      val band = getBandFromFrequency(network.frequency)
      binding.channelInfo.text = "Ch ${channel} - ${band}"
      binding.frequencyInfo.text = "${network.frequency} MHz"
      binding.bssidInfo.text = network.bssid

      // Connected indicator
      if (network.isConnected) {
        binding.connectedIndicator.visibility = View.VISIBLE
        binding.connectedIndicator.text = "Connected"
        binding.networkSsid.setTextColor(itemView.context.getColor(R.color.accent_color))
      } else {
        binding.connectedIndicator.visibility = View.GONE
        val ssidColor = paletteColor(maxOf(network.colorIndex, 0))
        binding.networkSsid.setTextColor(ssidColor)
      }

      // Click listener
      binding.root.setOnClickListener { onNetworkClick(network) }
    }

    /**
     * The checks run in order because "WPA" is a substring of "WPA2" and "WPA3". For example, a
     * string containing WPA2 reports WPA2, not WPA. Strings with none of these markers show as
     * "Open".
     */
    private fun getSecurityType(capabilities: String): String {
      return when {
        capabilities.contains("WPA3") -> "WPA3"
        capabilities.contains("WPA2") -> "WPA2"
        capabilities.contains("WPA") -> "WPA"
        capabilities.contains("WEP") -> "WEP"
        else -> "Open"
      }
    }

    /**
     * These tiers are finer than the color thresholds. For example, -65 gives "Fair" while the
     * signal text is colored in the middle tier.
     */
    private fun getSignalQuality(level: Int): String {
      return when {
        level >= -50 -> "Excellent"
        level >= -60 -> "Good"
        level >= -70 -> "Fair"
        level >= -80 -> "Weak"
        else -> "Very Weak"
      }
    }

    /**
     * 2.4 GHz frequencies use the table, and unlisted in-range values use arithmetic, so 2414
     * gives 1 + 2/5 = 1. For 5 GHz, 5180 gives 180/5 = 36, and for 6 GHz, 5955 gives 1.
     * Frequencies outside all ranges return 0.
     */
    private fun getChannelFromFrequency(frequency: Int): Int {
      return when {
        frequency in 2412..2484 -> {
          when (frequency) {
            2412 -> 1
            2417 -> 2
            2422 -> 3
            2427 -> 4
            2432 -> 5
            2437 -> 6
            2442 -> 7
            2447 -> 8
            2452 -> 9
            2457 -> 10
            2462 -> 11
            2467 -> 12
            2472 -> 13
            2484 -> 14
            else -> 1 + (frequency - 2412) / 5
          }
        }
        frequency in 5170..5825 -> {
          (frequency - 5000) / 5
        }
        frequency in 5925..7125 -> {
          (frequency - 5950) / 5
        }
        else -> 0
      }
    }

    private fun getBandFromFrequency(frequency: Int): String {
      return when {
        frequency in 2412..2484 -> "2.4 GHz"
        frequency in 5170..5825 -> "5 GHz"
        frequency in 5925..7125 -> "6 GHz"
        else -> "Unknown"
      }
    }
  }

  companion object {
    /**
     * The index wraps modulo the six colors, so 7 picks slot 1. Callers clamp negative indices
     * first.
     */
    fun paletteColor(index: Int): Int {
      val colors =
          intArrayOf(
              0xFFB7FF3C.toInt(),
              0xFF65D8FF.toInt(),
              0xFFFF8A50.toInt(),
              0xFFB57AFF.toInt(),
              0xFFFF5AA5.toInt(),
              0xFF4DFFB2.toInt()
              )
      return colors[index % colors.size]
    }

    /**
     * These are view type ids returned by getItemViewType and checked in onCreateViewHolder.
     */
    private const val TYPE_GROUP = 0
    private const val TYPE_CHILD = 1
  }
}
