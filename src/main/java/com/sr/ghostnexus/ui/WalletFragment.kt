package com.sr.ghostnexus.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.sr.ghostnexus.databinding.FragmentWalletBinding

/**
 * The wallet tab: the wallet web app in a WebView, paused while the tab is not shown.
 */
class WalletFragment : Fragment() {

    private var _binding: FragmentWalletBinding? = null
    private val binding get() = _binding!!

    /** Set by the activity as the tab is shown or left, possibly before the view exists. */
    private var active = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentWalletBinding.inflate(inflater, container, false)
        return binding.root
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.webView.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    _binding?.progressBar?.visibility = View.VISIBLE
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    _binding?.progressBar?.visibility = View.GONE
                }
            }
            loadUrl(WALLET_URL)
        }
        applyActive()
    }

    fun setActive(active: Boolean) {
        this.active = active
        applyActive()
    }

    fun canGoBack(): Boolean = _binding?.webView?.canGoBack() ?: false

    fun goBack() {
        _binding?.webView?.goBack()
    }

    private fun applyActive() {
        val webView = _binding?.webView ?: return
        if (active) webView.onResume() else webView.onPause()
    }

    override fun onDestroyView() {
        _binding?.webView?.destroy()
        super.onDestroyView()
        _binding = null
    }

    companion object {
        const val WALLET_URL = "https://wallet.example"
    }
}
