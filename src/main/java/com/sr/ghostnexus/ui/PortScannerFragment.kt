package com.sr.ghostnexus.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.sr.ghostnexus.databinding.FragmentPortScannerBinding
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Probes TCP ports of one host: the common services, or a comma-separated list with ranges.
 */
class PortScannerFragment : Fragment() {

    private var _binding: FragmentPortScannerBinding? = null
    private val binding get() = _binding!!

    private val results = mutableListOf<PortScanResult>()
    private lateinit var resultAdapter: PortScanResultAdapter
    private var isScanning = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentPortScannerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        resultAdapter = PortScanResultAdapter(results)
        binding.resultsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.resultsRecyclerView.adapter = resultAdapter
        binding.backButton.setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        binding.scanCommonButton.setOnClickListener {
            scan(COMMON_PORTS.keys.toList())
        }
        binding.scanCustomButton.setOnClickListener {
            val ports = parsePorts(binding.customPortsInput.text.toString())
            if (ports == null) {
                clearResults()
                binding.customPortsInput.error = "Enter ports like 22,80,8000-8010 (1-65535)"
                Toast.makeText(requireContext(), "Invalid port list", Toast.LENGTH_SHORT).show()
            } else {
                scan(ports)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun scan(ports: List<Int>) {
        val host = binding.targetInput.text.toString().trim()
        if (host.isEmpty()) {
            clearResults()
            binding.targetInput.error = "Enter a host"
            return
        }
        if (isScanning) return
        isScanning = true
        clearResults()
        binding.progressBar.visibility = View.VISIBLE
        binding.scanStatus.text = "Scanning ${ports.size} ports on $host..."
        viewLifecycleOwner.lifecycleScope.launch {
            val address = withContext(Dispatchers.IO) { runCatching { InetAddress.getByName(host) }.getOrNull() }
            if (address != null) for (port in ports) {
                val result = withContext(Dispatchers.IO) { probe(address, port) }
                if (_binding == null) return@launch
                results.add(result)
                resultAdapter.notifyItemInserted(results.size - 1)
            }
            isScanning = false
            binding.progressBar.visibility = View.GONE
            binding.scanStatus.text =
                if (address == null) "Unknown host: $host"
                else "Done: ${results.count { it.isOpen }} open of ${results.size} on $host"
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun clearResults() {
        results.clear()
        resultAdapter.notifyDataSetChanged()
        binding.scanStatus.text = ""
    }

    private fun probe(host: InetAddress, port: Int): PortScanResult {
        val service = COMMON_PORTS[port] ?: "Unknown"
        val start = System.currentTimeMillis()
        return try {
            Socket().use { it.connect(InetSocketAddress(host, port), TIMEOUT_MS) }
            PortScanResult(port, service, true, System.currentTimeMillis() - start)
        } catch (e: Exception) {
            PortScanResult(port, service, false, 0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        private const val TIMEOUT_MS = 1000

        private val COMMON_PORTS = linkedMapOf(
            21 to "FTP", 22 to "SSH", 23 to "Telnet", 25 to "SMTP", 53 to "DNS", 80 to "HTTP",
            110 to "POP3", 143 to "IMAP", 443 to "HTTPS", 993 to "IMAPS", 995 to "POP3S",
            1433 to "SQL Server", 3306 to "MySQL", 3389 to "RDP", 5432 to "PostgreSQL", 5900 to "VNC",
        )

        /** "22, 80, 8000-8010" as a sorted port list; null when empty, malformed or out of range. */
        private fun parsePorts(text: String): List<Int>? {
            val ports = sortedSetOf<Int>()
            for (part in text.split(',').map { it.trim() }) {
                val bounds = part.split('-').map { it.trim().toIntOrNull() ?: return null }
                val range = when (bounds.size) {
                    1 -> bounds[0]..bounds[0]
                    2 -> bounds[0]..bounds[1]
                    else -> return null
                }
                if (range.isEmpty() || range.first < 1 || range.last > 65535) return null
                ports.addAll(range)
            }
            return ports.toList()
        }
    }
}
