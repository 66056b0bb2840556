/*
 * Shows the battery screen as Compose content inside a plain Fragment view, and makes sure
 * background battery sampling is scheduled when the fragment is created.
 */
package com.sr.ghostnexus.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import com.sr.ghostnexus.battery.BatterySampleWorker

class BatteryFragment : Fragment() {

    /**
     * Running this in onCreate schedules once per fragment instance, not again each time the view
     * is recreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Ensure background battery sampling is scheduled
        BatterySampleWorker.ensureScheduled(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val composeView = ComposeView(requireContext())
        composeView.setContent {
            BatteryFragmentContent()
        }
        return composeView
    }
}
