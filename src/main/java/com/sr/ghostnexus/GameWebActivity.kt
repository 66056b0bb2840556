/*
 * Hosts a WebView that loads one fixed web page, shows a progress bar while it loads, and injects
 * a script that hides certain page elements. onCreate sets up the WebView settings and two
 * clients, then either restores the saved history or loads the page. onSaveInstanceState writes
 * that history into the bundle that onCreate reads back after recreation. The hiding script runs
 * twice per load and guards itself, so running it again adds nothing. The lifecycle overrides pass
 * pause and resume on to the WebView, and onDestroy detaches it and tears it down.
 */
package com.sr.ghostnexus

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.sr.ghostnexus.databinding.ActivityGameWebBinding

class GameWebActivity : AppCompatActivity() {
    /**
     * Assigned first thing in onCreate; every later callback and lifecycle method reads it, so
     * none of them may run before onCreate.
     */
    private lateinit var binding: ActivityGameWebBinding
    private val arcadeUrl = "https://gam.onl/#main---3"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        binding = ActivityGameWebBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val web = binding.gameWebView
        // JavaScript and DOM storage must be on for the page's own scripts and for the injected
        // hiding script to run at all.
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadsImagesAutomatically = true
            javaScriptCanOpenWindowsAutomatically = true
            // Without multiple-window support, a window.open request loads in this same WebView
            // instead of asking the chrome client for a new window.
            setSupportMultipleWindows(false)
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            displayZoomControls = false
            // Audio and video will not start on their own; playback waits for a tap inside the
            // page.
            mediaPlaybackRequiresUserGesture = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            allowFileAccess = true
            allowContentAccess = true
        }
        // The second argument waives the raised renderer priority while the WebView is not
        // visible, so the importance applies only while it is on screen.
        web.setRendererPriorityPolicy(
            WebView.RENDERER_PRIORITY_IMPORTANT,
            true
        )

        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Only in-between values show the bar: 50 shows it, while 0 or 100 hide it.
                binding.progressBar.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
                binding.progressBar.progress = newProgress
            }
        }
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Shown as soon as a navigation begins; onProgressChanged then hides it when
                // progress reaches 100.
                binding.progressBar.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                binding.progressBar.visibility = View.GONE
                // Hide the player menu and fullscreen controls.
                applyArcadeUiPatches(view)
                super.onPageFinished(view, url)
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                // Runs earlier than onPageFinished, so the elements disappear as soon as the page
                // is drawn; the script's style-id and observer checks make the second run add
                // nothing.
                applyArcadeUiPatches(view)
                super.onPageCommitVisible(view, url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only a failed main page hides the bar; a failed image or script inside the page
                // leaves it to onProgressChanged.
                if (request?.isForMainFrame == true) {
                    binding.progressBar.visibility = View.GONE
                }
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                if (request?.isForMainFrame == true) {
                    binding.progressBar.visibility = View.GONE
                }
                super.onReceivedHttpError(view, request, errorResponse)
            }

            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?
            ): Boolean {
                // Restart the activity if the WebView renderer is gone.
                try {
                    (view?.parent as? ViewGroup)?.removeView(view)
                    view?.destroy()
                } catch (_: Exception) {
                    // Ignore cleanup failures.
                }
                finish()
                // Relaunches with the same intent, so the new instance starts from the same launch
                // data.
                startActivity(intent)
                // Returning true reports the renderer loss as handled, so the app process is not
                // killed along with the renderer.
                return true
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // False lets the WebView follow every link itself, so all navigation stays inside
                // this activity.
                return false
            }
        }

        // A fresh start loads the arcade page; after recreation the saved back/forward history is
        // restored instead, and the start page loads only if there was no history to restore.
        if (savedInstanceState == null || web.restoreState(savedInstanceState) == null) {
            web.loadUrl(arcadeUrl)
        }
    }

    /**
     * Adds a style element with the id gn-arcade-hide only if none exists yet, then removes the
     * matching nodes. It also installs one MutationObserver, kept on window, that removes any
     * matching node added later. A new page gets a fresh window, so the observer is set up again
     * for each page. Errors in the page are swallowed, and the null callback discards the script's
     * result.
     */
    private fun applyArcadeUiPatches(view: WebView?) {
        view?.evaluateJavascript(
            """
            (function() {
              try {
                var styleId = 'gn-arcade-hide';
                var old = document.getElementById(styleId);
                if (!old) {
                  var style = document.createElement('style');
                  style.id = styleId;
                  style.textContent = '#emu-menu, img.full-main-mobile, img.full-main, [onclick*="fullscreen()"], img[src*="/css/fullscreen.svg"], [title*="Toggle fullscreen"] { display: none !important; visibility: hidden !important; opacity: 0 !important; pointer-events: none !important; }';
                  document.head.appendChild(style);
                }
                var hide = function() {
                  var a = document.getElementById('emu-menu');
                  if (a) { a.style.display = 'none'; a.style.visibility = 'hidden'; if (a.parentNode) a.parentNode.removeChild(a); }
                  document.querySelectorAll('img.full-main-mobile, img.full-main, [onclick*="fullscreen()"], img[src*="/css/fullscreen.svg"], [title*="Toggle fullscreen"]').forEach(function(n) {
                    n.style.display = 'none';
                    n.style.visibility = 'hidden';
                    n.style.opacity = '0';
                    n.style.pointerEvents = 'none';
                    if (n.parentNode) n.parentNode.removeChild(n);
                  });
                };
                hide();
                if (!window.__gnArcadeObserver) {
                  window.__gnArcadeObserver = new MutationObserver(function() { hide(); });
                  window.__gnArcadeObserver.observe(document.documentElement || document.body, {childList: true, subtree: true});
                }
              } catch (e) {}
            })();
            """.trimIndent(),
            null
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the back/forward list into the same bundle that restoreState reads in onCreate.
        binding.gameWebView.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        binding.gameWebView.onResume()
        // resumeTimers undoes the process-wide pauseTimers call in onPause.
        binding.gameWebView.resumeTimers()
    }

    override fun onPause() {
        binding.gameWebView.onPause()
        // The WebView is paused before super.onPause, mirroring onResume, where it is resumed
        // after super.
        binding.gameWebView.pauseTimers()
        super.onPause()
    }

    override fun onDestroy() {
        val web = binding.gameWebView
        web.onPause()
        web.pauseTimers()
        web.stopLoading()
        // Loading a blank page stops any running page scripts and media before teardown.
        web.loadUrl("about:blank")
        web.webChromeClient = null
        // A plain client replaces the custom one, so the overridden callbacks, including the
        // relaunch in onRenderProcessGone, no longer fire during teardown.
        web.webViewClient = WebViewClient()
        (web.parent as? ViewGroup)?.removeView(web)
        // Timers are process-wide, so they run again for the other WebViews once this page is gone.
        web.resumeTimers()
        // Destroyed only after it has been detached from its parent and its timers have resumed.
        web.destroy()
        super.onDestroy()
    }
}
