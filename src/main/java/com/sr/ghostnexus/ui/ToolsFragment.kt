/*
 * Shows the tools screen, a vertical RecyclerView filled with a hard-coded list of seven tools
 * that are all marked available. Tapping a row opens that tool's own fragment in
 * R.id.fragmentContainer through the parent fragment manager, hiding this fragment instead of
 * replacing it and recording the change on the back stack, so Back pops the tool and shows the
 * list again. The view binding exists only between onCreateView and onDestroyView, and the list
 * and adapter are rebuilt each time the view is created.
 */
package com.sr.ghostnexus.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.sr.ghostnexus.R
import com.sr.ghostnexus.databinding.FragmentToolsBinding

class ToolsFragment : Fragment() {
    
    /**
     * _binding is non-null only between onCreateView and onDestroyView; reading binding outside
     * that window, for example from a callback that runs after the view is gone, throws a
     * NullPointerException.
     */
    private var _binding: FragmentToolsBinding? = null
    private val binding get() = _binding!!
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned root to the
        // container itself.
        _binding = FragmentToolsBinding.inflate(inflater, container, false)
        return binding.root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // This runs after onCreateView has set _binding, so binding is non-null when
        // setupRecyclerView reads it.
        setupRecyclerView()
    }
    
    /**
     * Each id here must match a branch in the click handler below and a case in the adapter's icon
     * lookup; an id missing from the lookup gets the generic icon. The icon strings are not read
     * by the adapter, which picks drawables by id.
     */
    private fun setupRecyclerView() {
        // Available tools
        val tools = listOf(
            ToolItem(
                id = "password_generator",
                title = "Password Generator",
                description = "Generate secure passwords with custom options",
                icon = "\ud83d\udd10",
                isAvailable = true
            ),
            ToolItem(
                id = "network_scanner",
                title = "Network Scanner",
                description = "Scan local network for connected devices",
                icon = "\ud83c\udf10",
                isAvailable = true
            ),
            ToolItem(
                id = "ghost_secret",
                title = "Ghost Secret",
                description = "Create self-destructing encrypted messages",
                icon = "\ud83d\udc7b",
                isAvailable = true
            ),
            ToolItem(
                id = "port_scanner",
                title = "Port Scanner",
                description = "Check open ports on network hosts",
                icon = "\ud83d\udd0c",
                isAvailable = true
            ),
            ToolItem(
                id = "device_info",
                title = "Device Info",
                description = "Comprehensive device and system information",
                icon = "\ud83d\udcf1",
                isAvailable = true
            ),
            ToolItem(
                id = "wifi_analyzer",
                title = "WiFi Analyzer",
                description = "Analyze WiFi networks and signal strength",
                icon = "\ud83d\udce1",
                isAvailable = true
            ),
            ToolItem(
                id = "ghost_blockchain_stats",
                title = "Ghost Blockchain Stats",
                description = "View Ghost blockchain statistics and data",
                icon = "\u26d3\ufe0f",
                isAvailable = true
            ),
        )
        
        binding.toolsRecyclerView.apply {
            // Inside apply the RecyclerView is the receiver, so context here is the view's own
            // context.
            layoutManager = LinearLayoutManager(context)
            // Each tool hides this list and adds its own fragment on the back stack
            adapter = ToolsAdapter(tools) { tool ->
                if (tool.id == "ghost_secret") {
                    // hide keeps this fragment and its view alive under the tool, and the tag and
                    // back stack name both equal the tool id, so findFragmentByTag("ghost_secret")
                    // finds the added fragment.
                    parentFragmentManager
                        .beginTransaction()
                        .hide(this@ToolsFragment)
                        .add(R.id.fragmentContainer, GhostSecretFragment(), "ghost_secret")
                        .addToBackStack("ghost_secret")
                        .commit()
                } else if (tool.id == "device_info") {
                    parentFragmentManager
                        .beginTransaction()
                        .hide(this@ToolsFragment)
                        .add(R.id.fragmentContainer, DeviceInfoFragment(), "device_info")
                        .addToBackStack("device_info")
                        .commit()
                } else if (tool.id == "network_scanner") {
                    parentFragmentManager
                        .beginTransaction()
                        .hide(this@ToolsFragment)
                        .add(R.id.fragmentContainer, NetworkScannerFragment(), "network_scanner")
                        .addToBackStack("network_scanner")
                        .commit()
                } else if (tool.id == "ghost_blockchain_stats") {
                    parentFragmentManager
                        .beginTransaction()
                        .hide(this@ToolsFragment)
                        .add(R.id.fragmentContainer, GhostBlockchainStatsFragment(), "ghost_blockchain_stats")
                        .addToBackStack("ghost_blockchain_stats")
                        .commit()
                } else if (tool.id == "port_scanner") {
                    parentFragmentManager
                        .beginTransaction()
                        .hide(this@ToolsFragment)
                        .add(R.id.fragmentContainer, PortScannerFragment(), "port_scanner")
                        .addToBackStack("port_scanner")
                        .commit()
                } else if (tool.id == "password_generator") {
                    parentFragmentManager
                        .beginTransaction()
                        .hide(this@ToolsFragment)
                        .add(R.id.fragmentContainer, PasswordGeneratorFragment(), "password_generator")
                        .addToBackStack("password_generator")
                        .commit()
                } else if (tool.id == "wifi_analyzer") {
                    // An id with no branch, such as a tool added only to the list above, falls
                    // through every case, and the tap does nothing.
                    parentFragmentManager
                        .beginTransaction()
                        .hide(this@ToolsFragment)
                        .add(R.id.fragmentContainer, WiFiAnalyzerFragment(), "wifi_analyzer")
                        .addToBackStack("wifi_analyzer")
                        .commit()
                }
            }
        }
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference lets the destroyed view hierarchy be collected while the fragment
        // instance lives on, and any later binding read fails at once instead of touching stale
        // views.
        _binding = null
    }
}
