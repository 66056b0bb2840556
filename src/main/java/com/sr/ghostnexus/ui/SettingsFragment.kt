/*
 * Lets the user switch a background foreground service on or off and remembers the choice.
 * onViewCreated reads the saved flag from the "gn_prefs" preferences, defaulting to true, sets the
 * switch and applies that state. Each later toggle saves the new value and starts or stops
 * BackendForegroundService through applyServiceState.
 */
package com.sr.ghostnexus.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.sr.ghostnexus.databinding.FragmentSettingsBinding
import com.sr.ghostnexus.net.BackendForegroundService

class SettingsFragment : Fragment() {
    private var _binding: FragmentSettingsBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val prefs = requireContext().getSharedPreferences("gn_prefs", Context.MODE_PRIVATE)
        val enabled = prefs.getBoolean(KEY_BG_SERVICE, true)
        // The switch is set before its listener is attached, so this does not write to
        // preferences. The start or stop is requested by the explicit call on the next line, which
        // runs on every view creation.
        binding.backgroundServiceSwitch.isChecked = enabled
        applyServiceState(enabled)
        binding.backgroundServiceSwitch.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(KEY_BG_SERVICE, isChecked).apply()
            applyServiceState(isChecked)
        }
    }

    private fun applyServiceState(enabled: Boolean) {
        val ctx = requireContext()
        val intent = Intent(ctx, BackendForegroundService::class.java)
        if (enabled) {
            // On newer Android versions this requires the started service to call startForeground
            // promptly; ContextCompat uses plain startService on older ones.
            ContextCompat.startForegroundService(ctx, intent)
        } else {
            ctx.stopService(intent)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        /**
         * Preference key shared by the read in onViewCreated and the write in the switch listener.
         */
        private const val KEY_BG_SERVICE = "bg_service_enabled"
    }
}
