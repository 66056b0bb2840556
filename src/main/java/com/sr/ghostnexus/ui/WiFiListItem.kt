/*
 * Row types for the grouped list: a group header or one network.
 */
package com.sr.ghostnexus.ui

sealed class WiFiListItem {
  data class Group(val group: WiFiNetworkGroup) : WiFiListItem()

  data class Child(val network: WiFiNetworkInfo) : WiFiListItem()
}
