/*
 * Hosts a WebView that loads a fixed web game page, shows load progress in a bar and keeps all
 * navigation inside the view. While resumed, it forces sensor landscape and hides the host
 * activity's bottom navigation. On pause, it restores the orientation captured on the first resume
 * and shows the navigation again. WebView history goes into the instance state bundle and is
 * restored on recreation instead of reloading. When the view is torn down, the WebView is paused,
 * detached from its clients and destroyed before the binding is cleared.
 */
package com.sr.ghostnexus.ui

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sr.ghostnexus.R
import com.sr.ghostnexus.databinding.FragmentGameWebBinding

class GameWebFragment : Fragment() {
    private var _binding: FragmentGameWebBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    /**
     * UNSPECIFIED also means nothing has been captured yet, so only the first resume records the
     * activity's own orientation.
     */
    private var previousOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentGameWebBinding.inflate(inflater, container, false)
        return binding.root
    }
    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.gameWebView.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            settings.loadsImagesAutomatically = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.setSupportMultipleWindows(false)
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    // The bar shows only for partial progress, so both 0 and 100 hide it.
                    binding.progressBar.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
                    binding.progressBar.progress = newProgress
                }
            }
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    binding.progressBar.visibility = View.VISIBLE
                    super.onPageStarted(view, url, favicon)
                }
                override fun onPageFinished(view: WebView?, url: String?) {
                    binding.progressBar.visibility = View.GONE
                    super.onPageFinished(view, url)
                }
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?,
                ): Boolean = false
            }
        }
        if (savedInstanceState == null) {
            binding.gameWebView.loadUrl("https://gam.onl/#main---3")
        } else {
            binding.gameWebView.restoreState(savedInstanceState)
        }
    }
    override fun onResume() {
        super.onResume()
        val hostActivity = activity ?: return
        if (previousOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            previousOrientation = hostActivity.requestedOrientation
        }
        // Sensor landscape still lets the device turn between the two landscape directions.
        hostActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        hostActivity.findViewById<BottomNavigationView?>(R.id.bottomNav)?.visibility = View.GONE
    }
    override fun onPause() {
        val hostActivity = activity
        if (hostActivity != null) {
            hostActivity.requestedOrientation = previousOrientation
            hostActivity.findViewById<BottomNavigationView?>(R.id.bottomNav)?.visibility = View.VISIBLE
        }
        super.onPause()
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The state can be saved after the view is destroyed, for example while the fragment sits
        // on the back stack, so a null binding is tolerated.
        _binding?.gameWebView?.saveState(outState)
    }
    override fun onDestroyView() {
        _binding?.gameWebView?.let { webView ->
            webView.onPause()
            webView.pauseTimers()
            webView.stopLoading()
            webView.webChromeClient = null
            webView.webViewClient = WebViewClient()
            // Timers are process-wide, so they run again for the other WebViews once this page is gone.
            webView.resumeTimers()
            webView.destroy()
        }
        _binding = null
        super.onDestroyView()
    }
}
