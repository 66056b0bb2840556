package com.sr.ghostnexus

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.sr.ghostnexus.databinding.ActivityEncryptedChatBinding
import com.sr.ghostnexus.net.BackendForegroundService
import com.sr.ghostnexus.ui.HomeFragment
import com.sr.ghostnexus.ui.PrivacyFragment
import com.sr.ghostnexus.ui.SettingsFragment
import com.sr.ghostnexus.ui.ToolsFragment
import com.sr.ghostnexus.ui.VpnFragment
import com.sr.ghostnexus.ui.WalletFragment
import com.sr.ghostnexus.vpn.WireGuardManager
import com.sr.ghostnexus.vpn.WireGuardStorage
import com.wireguard.android.backend.Tunnel
import kotlin.collections.ArrayDeque

/**
 * Hosts the bottom-navigation tabs, each tab a fragment that is created once, then hidden or shown
 * rather than replaced, so its state survives tab switches.
 */
class EncryptedChatActivity : AppCompatActivity() {
    private lateinit var binding: ActivityEncryptedChatBinding

    // Separate Fragment references to avoid recreating them
    private var homeFragment: HomeFragment? = null
    private var toolsFragment: ToolsFragment? = null
    private var vpnFragment: VpnFragment? = null
    private var walletFragment: WalletFragment? = null
    private var privacyFragment: PrivacyFragment? = null
    private var settingsFragment: SettingsFragment? = null
    private var currentFragment: Fragment? = null
    private var currentTab = "home"

    // Track navigation history for back button
    private val tabHistory = ArrayDeque<String>()
    /**
     * True while a delayed service start is pending, so repeated resumes queue at most one start.
     */
    private var serviceStartPosted = false

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEncryptedChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Runs before the fragments are set up; the permission dialog does not block the code
        // below.
        ensureNotificationPermission()

        // First thing: restore any existing fragment references
        restoreExistingFragments()

        // Always try to reconnect the tunnel that user wants running
        tryAutoConnect()

        // On recreation the fragment manager has already restored the fragments and their
        // visibility, so no tab is shown here.
        if (savedInstanceState == null) {
            val initialTab = intent.getStringExtra("nav") ?: "home"
            // "chats" is an alias for the home tab; any unknown value falls through to home in
            // showFragment.
            val normalizedTab = if (initialTab == "chats") "home" else initialTab
            showFragment(normalizedTab, recordHistory = true)
        }

        supportFragmentManager.addOnBackStackChangedListener {
            // Shows home again if it was left hidden after every pushed sub-screen was popped.
            if (supportFragmentManager.backStackEntryCount == 0 && currentTab == "home") {
                homeFragment?.let {
                    if (it.isHidden) {
                        supportFragmentManager.beginTransaction().show(it).commit()
                    }
                }
            }
        }

        binding.bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> {
                    handleHomeNavigation()
                    true
                }
                R.id.nav_tools -> {
                    showFragment("tools", recordHistory = true)
                    true
                }
                R.id.nav_vpn -> {
                    showFragment("vpn", recordHistory = true)
                    true
                }
                R.id.nav_wallet -> {
                    showFragment("wallet", recordHistory = true)
                    true
                }
                R.id.nav_settings -> {
                    showFragment("settings", recordHistory = true)
                    true
                }
                else -> false
            }
        }
    }

    private fun restoreExistingFragments() {
        // Restore fragment references if they exist
        homeFragment = supportFragmentManager.findFragmentByTag("home") as? HomeFragment
        // A null here means the tab has not been created yet; showFragment creates it on first
        // use.
        toolsFragment = supportFragmentManager.findFragmentByTag("tools") as? ToolsFragment
        vpnFragment = supportFragmentManager.findFragmentByTag("vpn") as? VpnFragment
        walletFragment = supportFragmentManager.findFragmentByTag("wallet") as? WalletFragment
        privacyFragment = supportFragmentManager.findFragmentByTag("privacy") as? PrivacyFragment
        settingsFragment = supportFragmentManager.findFragmentByTag("settings") as? SettingsFragment

        // Set current fragment
        currentFragment = listOf(
            homeFragment,
            toolsFragment,
            vpnFragment,
            walletFragment,
            privacyFragment,
            settingsFragment
        ).firstOrNull { it?.isHidden == false }
        // No view is attached yet during onCreate, so the shown tab is the one left unhidden.
        currentFragment?.tag?.let { currentTab = it }
    }

    /**
     * Tapping home while a sub-screen sits on home's back stack clears that stack instead of
     * re-showing home.
     */
    private fun handleHomeNavigation() {
        when {
            // If we're on home tab but in a sub-screen (conversation, chat list, etc)
            currentTab == "home" && supportFragmentManager.backStackEntryCount > 0 -> {
                supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
            // If we're already on home tab at main screen, show it again
            currentTab == "home" -> {
                showFragment("home", recordHistory = true)
            }
            // If we're on a different tab, switch to home
            else -> {
                showFragment("home", recordHistory = true)
            }
        }
    }

    /**
     * Hides whatever is current, then adds the target under its tag if it does not exist yet, or
     * shows the existing instance. An unknown tab name shows home but is still stored as
     * currentTab.
     */
    private fun showFragment(tabName: String, recordHistory: Boolean) {
        // Clear backstack when switching tabs (except for back navigation)
        if (currentTab != tabName) {
            // Entries pushed on one tab must not survive into another, or back would pop a screen
            // from the tab that was left.
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }

        val transaction = supportFragmentManager.beginTransaction()

        // Hide current fragment if one is visible
        currentFragment?.let { fragment ->
            if (fragment is WalletFragment && tabName != "wallet") {
                // The wallet is told it is inactive before it is hidden, and active again only
                // once it is shown.
                fragment.setActive(false)
            }
            transaction.hide(fragment)
        }

        val targetFragment: Fragment = when (tabName) {
            "wallet" -> walletFragment ?: WalletFragment().also {
                walletFragment = it
                transaction.add(R.id.fragmentContainer, it, "wallet")
            }
            "privacy" -> privacyFragment ?: PrivacyFragment().also {
                privacyFragment = it
                transaction.add(R.id.fragmentContainer, it, "privacy")
            }
            "vpn" -> vpnFragment ?: VpnFragment().also {
                vpnFragment = it
                transaction.add(R.id.fragmentContainer, it, "vpn")
            }
            "home" -> homeFragment ?: HomeFragment().also {
                homeFragment = it
                transaction.add(R.id.fragmentContainer, it, "home")
            }
            "tools" -> toolsFragment ?: ToolsFragment().also {
                toolsFragment = it
                transaction.add(R.id.fragmentContainer, it, "tools")
            }
            "settings" -> settingsFragment ?: SettingsFragment().also {
                settingsFragment = it
                transaction.add(R.id.fragmentContainer, it, "settings")
            }
            else -> homeFragment ?: HomeFragment().also {
                homeFragment = it
                transaction.add(R.id.fragmentContainer, it, "home")
            }
        }

        // Show the target fragment
        transaction.show(targetFragment)
        transaction.commit()

        // These are set right after commit, whose work runs later, so later calls see the new tab
        // even before the transaction runs.
        currentFragment = targetFragment
        currentTab = tabName

        // Record in history for back navigation
        if (recordHistory && (tabHistory.isEmpty() || tabHistory.last() != tabName)) {
            tabHistory.addLast(tabName)
        }

        // Handle wallet fragment activation
        if (targetFragment is WalletFragment) {
            targetFragment.setActive(true)
        }
    }

    /**
     * Back is tried in order: the wallet's own web history, then the fragment back stack, then tab
     * history, then a fallback to home. On home with no history, back does nothing, so the
     * activity is never finished from here.
     */
    override fun onBackPressed() {
        val currentFragment = this.currentFragment

        // First, check if we're in WalletFragment with web navigation
        if (currentFragment is WalletFragment && currentFragment.canGoBack()) {
            currentFragment.goBack()
            return
        }

        // If there are fragments in the back stack (like conversation screen), pop them first
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            return
        }

        // If we have tab history and more than one entry, go back to previous tab
        if (tabHistory.size > 1) {
            // Remove current tab from history
            tabHistory.removeLast()
            // Get previous tab
            val previousTab = tabHistory.last()
            // Switch to previous tab without recording to history
            showFragment(previousTab, recordHistory = false)

            // Setting the selection fires the item listener, which calls showFragment again with
            // recordHistory = true. That finds the tab already last in history, so nothing is
            // added.
            selectBottomItem(previousTab)
            return
        }

        // If we're not on home tab, switch to home tab; on home tab with no history, stay
        if (currentTab != "home") {
            showFragment("home", recordHistory = false)
            binding.bottomNav.selectedItemId = R.id.nav_home
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Start the foreground service shortly after resume rather than synchronously
        scheduleBackendServiceStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handle intent to switch tabs through single top behavior
        setIntent(intent)
        val navTab = intent.getStringExtra("nav")
        if (navTab != null) {
            val normalized = if (navTab == "chats") "home" else navTab
            // Unknown tab names switch no fragment, yet the selection below still falls back to
            // home.
            when (normalized) {
                "home" -> handleHomeNavigation()
                "wallet", "privacy", "vpn", "tools", "settings" -> showFragment(normalized, recordHistory = true)
            }
            selectBottomItem(normalized)
        }
    }

    /**
     * Selects the bottom item of [tab]; any name without one of its own selects home. Privacy has
     * no bottom item and is left unselected, since selecting home for it would hide it again.
     */
    private fun selectBottomItem(tab: String) {
        if (tab == "privacy") return
        binding.bottomNav.selectedItemId = when (tab) {
            "wallet" -> R.id.nav_wallet
            "vpn" -> R.id.nav_vpn
            "tools" -> R.id.nav_tools
            "settings" -> R.id.nav_settings
            else -> R.id.nav_home
        }
    }

    private fun tryAutoConnect() {
        // Runs on a background thread so that storage reads and the tunnel start stay off the main
        // thread.
        Thread {
            val storage = WireGuardStorage(this)
            val manager = WireGuardManager.getInstance(this)

            val toConnect = storage.getAutoConnectTunnel() ?: return@Thread

            // If permission hasn't been granted yet, skip silently
            if (!manager.hasVpnPermission()) return@Thread

            // If already running, just record active and exit
            val running = manager.backend.getRunningTunnelNames()
            if (running.contains(toConnect)) {
                storage.setActiveTunnel(toConnect)
                return@Thread
            }

            try {
                val config = storage.loadConfig(toConnect)
                // Start tunnel
                manager.setState(toConnect, Tunnel.State.UP, config)
                storage.setActiveTunnel(toConnect)
            } catch (e: Exception) {
                // A failed load or start clears the active tunnel so that it does not show as
                // connected.
                storage.setActiveTunnel(null)
            }
        }.start()
    }

    private fun startBackendService() {
        // Respect user preference for background service
        val enabled = getSharedPreferences("gn_prefs", MODE_PRIVATE)
            .getBoolean("bg_service_enabled", true)
        // The preference defaults to true, so the service starts unless it is turned off.
        if (!enabled) return

        val intent = Intent(this, BackendForegroundService::class.java)
        ContextCompat.startForegroundService(this, intent)
    }

    // Post the service start once, 400 ms later
    private fun scheduleBackendServiceStart() {
        if (serviceStartPosted) return
        serviceStartPosted = true
        // The flag is cleared before the start so that a later resume can schedule another one.
        mainHandler.postDelayed({
            serviceStartPosted = false
            startBackendService()
        }, 400)
    }

    private fun ensureNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // 1001 is the request code; no result handler for it is shown here.
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
        }
    }
}
