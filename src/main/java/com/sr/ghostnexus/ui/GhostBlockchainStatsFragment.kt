package com.sr.ghostnexus.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.sr.ghostnexus.databinding.FragmentGhostBlockchainStatsBinding

/**
 * The Ghost Blockchain Stats tool: the chain explorer web app.
 */
class GhostBlockchainStatsFragment : Fragment() {

    private var _binding: FragmentGhostBlockchainStatsBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentGhostBlockchainStatsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showWebTool(binding.backButton, binding.blockchainStatsWebView, BLOCKCHAIN_STATS_URL)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        const val BLOCKCHAIN_STATS_URL = "https://explorer.example"
    }
}
