/*
 * Lists imported ROMs and offers several entry points: importing files through the system document
 * picker, opening a picked ROM or a bare emulator session in the emulator host, and opening the
 * web game activity. The picker callback hands the chosen URIs to the repository, toasts the
 * imported count and refreshes the list. The list shows an empty-state label when there are no
 * ROMs.
 */
package com.sr.ghostnexus.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.sr.ghostnexus.GameWebActivity
import com.sr.ghostnexus.SkyEmuHostActivity
import com.sr.ghostnexus.databinding.FragmentGamesBinding
import com.sr.ghostnexus.games.RomRepository

class GamesFragment : Fragment() {
    private var _binding: FragmentGamesBinding? = null
    private val binding get() = _binding!!
    private lateinit var romAdapter: RomAdapter
    /**
     * Registered during construction, because the result API requires registration before the
     * fragment is created. The callback can arrive while the fragment is detached, which is why it
     * checks isAdded.
     */
    private val romPicker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (!isAdded) return@registerForActivityResult
        val imported = RomRepository.importUris(requireContext(), uris)
        Toast.makeText(requireContext(), "Imported $imported ROM(s)", Toast.LENGTH_SHORT).show()
        refreshRomList()
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentGamesBinding.inflate(inflater, container, false)
        return binding.root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Picking a ROM passes its path to the emulator host under EXTRA_ROM_PATH; the plain
        // launch button sends no path.
        romAdapter = RomAdapter { rom ->
            val intent = Intent(requireContext(), SkyEmuHostActivity::class.java)
                .putExtra(SkyEmuHostActivity.EXTRA_ROM_PATH, rom.path)
            startActivity(intent)
        }
        binding.romRecycler.layoutManager = LinearLayoutManager(requireContext())
        binding.romRecycler.adapter = romAdapter
        binding.backButton.setOnClickListener {
            // Returns to the previous back-stack entry and does nothing if the stack is empty.
            parentFragmentManager.popBackStack()
        }
        binding.importRomsButton.setOnClickListener {
            // The picker filter accepts all types, so any document can be chosen.
            romPicker.launch(arrayOf("*/*"))
        }
        binding.launchSkyEmuButton.setOnClickListener {
            startActivity(Intent(requireContext(), SkyEmuHostActivity::class.java))
        }
        binding.openGamButton.setOnClickListener {
            startActivity(Intent(requireContext(), GameWebActivity::class.java))
        }
        refreshRomList()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
    /**
     * Reads the ROM list again from the repository each time instead of keeping a copy in the
     * fragment.
     */
    private fun refreshRomList() {
        if (!isAdded) return
        val roms = RomRepository.listRoms(requireContext())
        binding.emptyRomsText.visibility = if (roms.isEmpty()) View.VISIBLE else View.GONE
        romAdapter.submit(roms)
    }
}
