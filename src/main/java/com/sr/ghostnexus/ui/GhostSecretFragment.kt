package com.sr.ghostnexus.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.sr.ghostnexus.databinding.FragmentGhostSecretBinding

/**
 * The Ghost Secret tool: its web app for self-destructing encrypted messages.
 */
class GhostSecretFragment : Fragment() {

    private var _binding: FragmentGhostSecretBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentGhostSecretBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showWebTool(binding.backButton, binding.ghostSecretWebView, GHOST_SECRET_URL)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        const val GHOST_SECRET_URL = "https://secret.example"
    }
}

/**
 * A web tool's screen: its web app in the WebView, JavaScript on, and back popping the tool.
 */
@SuppressLint("SetJavaScriptEnabled")
internal fun Fragment.showWebTool(backButton: View, webView: WebView, url: String) {
    backButton.setOnClickListener {
        parentFragmentManager.popBackStack()
    }
    webView.apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = WebViewClient()
        loadUrl(url)
    }
}
