package tv.peldezo.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * UFLX TV — hosts a full-screen WebView that loads the UFLX TV site.
 */
class MainActivity : Activity() {

    companion object {
        private const val TAG = "UFLX"
        private const val SITE_URL = "https://www.tvsite.example/tv"

        /** Reload threshold: if the app is backgrounded longer than this, reload. */
        private const val RELOAD_AFTER_BG_MS = 3_000L

        /** Minimum Android version this app supports. */
        private const val MIN_API_LEVEL = 25
    }

    /** True when the app is debuggable: enables verbose logging + WebView remote debugging.
     *  Computed once on first use. */
    private val isDebug: Boolean by lazy { (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 }

    private lateinit var webView: WebView
    private lateinit var splashView: View
    private lateinit var soundHint: TextView
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private val main = Handler(Looper.getMainLooper())
    private var audioUnlocked = false     // becomes true after the first OK press on the remote
    private var lastPausedAt = 0L         // used to decide whether to reload on resume
    // Scheduled unmute retries, tracked so they can be cancelled the moment
    // playback is confirmed (JsBridge.mediaState muted=false) instead of
    // latently firing again later — see [cancelPendingUnmuteRetries].
    private val pendingUnmuteRunnables = mutableListOf<Runnable>()
    // UI-state flags are @Volatile because JsBridge methods run on WebView's
    // internal background thread, not the main thread. @Volatile on a
    // single read-or-write (no compound read-then-write update) is sufficient
    // for a plain flag; all UI work posted from the bridge already happens on
    // the main thread via main.post{}.
    @Volatile private var hintVisible = false  // whether the "press OK for sound" hint is currently showing
    @Volatile private var firstMediaSeen = false // has the site's first <video>/<audio> appeared yet
    private var pageIsMuted = true      // last mute state reported by the page
    @Volatile private var splashDismissed = false // guards against double-dismiss

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ── Device support gate ───────────────────────────────────────────────
        if (Build.VERSION.SDK_INT < MIN_API_LEVEL) {
            showUnsupportedDeviceScreen()
            return
        }

        // ── Full-screen, keep-screen-on ───────────────────────────────────────
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        applyImmersiveMode()

        // Prefer a 1080p (FHD) display mode over the native one (e.g. 4K UHD).
        preferDisplayMode1080p()

        // ── Root layout ───────────────────────────────────────────────────────
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#05071f"))
        }

        // ── WebView ───────────────────────────────────────────────────────────
        webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            isFocusable = true
            isFocusableInTouchMode = true
        }
        Log.d(TAG, "display widthPx=${resources.displayMetrics.widthPixels} densityDpi=${resources.displayMetrics.densityDpi}")

        // ── "PRESS OK FOR SOUND" hint ─────────────────────────────────────────
        soundHint = TextView(this).apply {
            text = "▶  PRESS OK FOR SOUND"
            setTextColor(Color.WHITE)
            textSize = 18f
            setPadding(40, 22, 40, 22)
            setBackgroundColor(Color.parseColor("#CC1a1c4e"))
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                topMargin = 48
            }
        }

        root.addView(webView)
        root.addView(soundHint)

        // ── Splash screen ─────────────────────────────────────────────────────
        splashView = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#05071f"))
            addView(ImageView(this@MainActivity).apply {
                setImageResource(R.drawable.uflx_logo_transparent)
                layoutParams = FrameLayout.LayoutParams(420, 420).apply {
                    gravity = Gravity.CENTER
                }
            })
        }
        root.addView(splashView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        setContentView(root)

        // ── WebView settings ──────────────────────────────────────────────────
        configureWebView()

        // Enable remote debug only in debug builds
        if (isDebug) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // Dismiss splash after timeout regardless
        main.postDelayed({ dismissSplash() }, 6_000)

        // ── Load site ─────────────────────────────────────────────────────────
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else {
            Log.d(TAG, "Loading $SITE_URL")
            // Clear cache on every cold start so site updates are picked up
            // immediately.
            webView.clearCache(true)
            webView.loadUrl(SITE_URL)
        }

        webView.requestFocus()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // WebView configuration
    // ─────────────────────────────────────────────────────────────────────────

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webView.settings.apply {
            // Append to the WebView default UA instead of replacing it.
            userAgentString = (userAgentString ?: "") + " UflxTVApp/1.0"
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Allow the page to open new windows (window.open).
            javaScriptCanOpenWindowsAutomatically = true
            // Let media start without a user gesture.
            mediaPlaybackRequiresUserGesture = false
            // Let the viewport meta tag + wide view port decide the layout.
            loadWithOverviewMode = true
            useWideViewPort = true
            // Keep UI clean — no zoom controls
            setSupportZoom(false)
            builtInZoomControls = false
            setDisplayZoomControls(false)
            // Never serve page assets from cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = false
            }
        }

        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val host = request.url.host ?: return false
                // Stay inside the site's own domain and YouTube hosts only
                val allowed = isHostInDomain(host, "tvsite.example") ||
                              isHostInDomain(host, "youtube.com") ||
                              isHostInDomain(host, "youtube-nocookie.com") ||
                              isHostInDomain(host, "googlevideo.com") ||
                              isHostInDomain(host, "ytimg.com")
                return !allowed // let WebView load it only if allowed
            }

            override fun onPageFinished(view: WebView, url: String) {
                Log.d(TAG, "Page loaded: $url")

                // Flag debug mode to the page so its JS can skip noisy
                // AndroidTV.log bridge calls in release builds.
                webView.evaluateJavascript("window.__uflxDebug = $isDebug;", null)

                forceDesktopLayout()
                injectMediaMonitor()
                // Cancel any retries still queued for a previous page load
                // before scheduling a fresh set for this one.
                cancelPendingUnmuteRetries()
                // Try autoplay-unmute a few times after page load (covers cases
                // where the player mounts later). Harmless if already unmuted.
                for (delay in listOf(1000L, 2500L, 4500L)) {
                    val retry = Runnable { attemptUnmute("auto-$delay") }
                    pendingUnmuteRunnables.add(retry)
                    main.postDelayed(retry, delay)
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) {
                    Log.e(TAG, "WebView error ${error.errorCode} on ${request.url}: ${error.description}")
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {

            override fun onPermissionRequest(request: PermissionRequest) {
                // Grant the site's own pages what they request; other origins
                // (e.g. embedded frames) never get the camera or microphone.
                val capture = listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                val allowed = if (isHostInDomain(request.origin.host ?: "", "tvsite.example")) request.resources
                              else request.resources.filterNot { it in capture }.toTypedArray()
                if (allowed.isEmpty()) request.deny() else request.grant(allowed)
            }

            override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
                if (isDebug) Log.d(TAG, "console(${msg.lineNumber()}): ${msg.message()}")
                return true
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                if (customView != null) { callback.onCustomViewHidden(); return }
                Log.d(TAG, "enter HTML5 fullscreen")
                customView = view
                customViewCallback = callback
                (window.decorView as FrameLayout).addView(
                    view, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )
                webView.visibility = View.GONE
                applyImmersiveMode()
            }

            override fun onHideCustomView() {
                val v = customView ?: return
                Log.d(TAG, "exit HTML5 fullscreen")
                (window.decorView as FrameLayout).removeView(v)
                customView = null
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null
                webView.visibility = View.VISIBLE
                applyImmersiveMode()
            }
        }

        webView.addJavascriptInterface(JsBridge(), "AndroidTV")
    }

    // ─────────────────────────────────────────────────────────────────────────
    // JS bridge
    // ─────────────────────────────────────────────────────────────────────────

    private inner class JsBridge {

        @JavascriptInterface
        fun log(message: String) {
            if (isDebug) Log.d(TAG, "js: $message")
        }

        @JavascriptInterface
        fun videoPlaying() {
            if (isDebug) Log.d(TAG, "js: video actually playing")
            dismissSplash()
        }

        @JavascriptInterface
        fun mediaState(found: Int, muted: Boolean) {
            if (isDebug) Log.d(TAG, "media found=$found muted=$muted")

            // The moment a video or audio element appears, try once to unlock
            // sound automatically. If the device still blocks sound, the hint +
            // OK-press handler cover the fallback.
            if (found > 0 && !firstMediaSeen) {
                firstMediaSeen = true
                main.postDelayed({ attemptUnmute("media-found") }, 400)
            }

            pageIsMuted = muted
            // Playback actually confirmed unmuted — stop the retry backlog
            // outright instead of letting 2500 ms/4500 ms retries keep firing
            // harmlessly but pointlessly in the background.
            if (!muted) main.post { cancelPendingUnmuteRetries() }
            // Show the "press OK" hint only while the page is muted AND the user
            // hasn't unlocked sound yet.
            val shouldShow = muted && !audioUnlocked
            if (shouldShow != hintVisible) {
                hintVisible = shouldShow
                main.post { soundHint.visibility = if (shouldShow) View.VISIBLE else View.GONE }
            }
        }
    }

    /**
     * Overrides the page's <meta name="viewport"> (or injects one if missing)
     * with width=1920 to force a desktop-width layout.
     */
    private fun forceDesktopLayout() {
        webView.evaluateJavascript("""
            (function(){
              function setVp(){
                var m = document.querySelector('meta[name="viewport"]');
                if(!m){ m = document.createElement('meta'); m.setAttribute('name','viewport'); document.head.appendChild(m); }
                m.setAttribute('content','width=1920');
              }
              setVp(); setTimeout(setVp, 400); setTimeout(setVp, 1500);
            })();
        """.trimIndent(), null)
    }

    /**
     * Injected after every page load. Does two things:
     *   1. Defines window.__uflxUnmute() the native side can call programmatically
     *      on autoplay and on the first OK press.
     *   2. Polls media state and reports changes back via AndroidTV.mediaState()
     *      only when something actually changes (no per-second UI churn).
     */
    private fun injectMediaMonitor() {
        webView.evaluateJavascript(
            """
            (function(){
              if (window.__uflxBound) return; window.__uflxBound = true;

              // Diagnostics: what layout width is the WebView actually using?
              // Gated on __uflxDebug (set by onPageFinished right before this
              // injection) so a release build skips the AndroidTV.log JNI bridge
              // crossing entirely instead of paying for it and discarding the
              // value native-side.
              try {
                if (window.__uflxDebug) {
                  AndroidTV.log('viewport innerW=' + window.innerWidth + ' innerH=' + window.innerHeight +
                    ' dpr=' + window.devicePixelRatio + ' screen=' + screen.width + 'x' + screen.height);
                }
              } catch(e){}

              window.__uflxUnmute = function(){
                try {
                  var did = 0;
                  // The site's own "CLICK FOR SOUND" button (drives its React state cleanly).
                  var snd = document.querySelector('button[aria-label="Tap for sound"]');
                  if (snd) { snd.click(); did++; }
                  // "TAP TO PLAY" fallback button if playback was blocked entirely.
                  document.querySelectorAll('button').forEach(function(b){
                    if (/TAP TO PLAY/i.test(b.textContent || '')) { b.click(); did++; }
                  });
                  // Directly unmute any native media elements.
                  document.querySelectorAll('video,audio').forEach(function(m){
                    try { m.muted = false; m.volume = 1; m.play && m.play(); did++; } catch(e){}
                  });
                  // YouTube IFrame API: unmute + full volume + play (idempotent).
                  document.querySelectorAll('iframe').forEach(function(f){
                    try {
                      if (/youtube|youtube-nocookie/.test(f.src || '') && f.contentWindow) {
                        ['unMute','playVideo'].forEach(function(fn){
                          f.contentWindow.postMessage(JSON.stringify({event:'command',func:fn,args:[]}),'*');
                        });
                        f.contentWindow.postMessage(JSON.stringify({event:'command',func:'setVolume',args:[100]}),'*');
                        did++;
                      }
                    } catch(e){}
                  });
                  if (window.__uflxDebug) AndroidTV.log('sound unlock attempted; targets=' + did);
                } catch(e){ if (window.__uflxDebug) AndroidTV.log('unmute error: ' + e); }
              };

              // Only notify native code when the state CHANGES — no per-tick bridge
              // crossings or UI churn over the video surface (avoids periodic jank).
              var last = null, stable = 0, timer = null;
              function report(){
                try {
                  var v = document.querySelectorAll('video');
                  var a = document.querySelectorAll('audio');
                  var yt = document.querySelectorAll('iframe[src*="youtube"]');
                  var found = v.length + a.length + yt.length;
                  // The "CLICK FOR SOUND" overlay only renders while the site is muted,
                  // so its presence is a reliable mute signal (covers cross-origin YT).
                  var overlay = document.querySelector('button[aria-label="Tap for sound"]');
                  var muted = !!overlay;
                  if (!overlay) {
                    v.forEach(function(e){ if (e.muted || e.volume === 0) muted = true; });
                    a.forEach(function(e){ if (e.muted || e.volume === 0) muted = true; });
                  }
                  var key = found + ':' + muted;
                  if (key !== last) { last = key; stable = 0; AndroidTV.mediaState(found, muted); }
                  // Once media plays unmuted and the state has held steady, stop polling —
                  // no need to keep running querySelectorAll forever (saves CPU during playback).
                  else if (++stable >= 8 && found > 0 && !muted && timer) { clearInterval(timer); timer = null; }
                } catch(e){ if (window.__uflxDebug) AndroidTV.log('monitor error: ' + e); }
              }
              report();
              timer = setInterval(report, 2000);
            })();
            """.trimIndent(),
            null
        )
    }

    /** True when [host] is [domain] itself or one of its subdomains. */
    private fun isHostInDomain(host: String, domain: String): Boolean {
        val h = host.lowercase().trimEnd('.')
        return h == domain || h.endsWith(".$domain")
    }

    /** Ask the page to unmute (safe to call repeatedly). */
    private fun attemptUnmute(source: String) {
        Log.d(TAG, "attemptUnmute ($source)")
        webView.evaluateJavascript("window.__uflxUnmute && window.__uflxUnmute();", null)
    }

    /** Cancels every still-pending unmute retry scheduled by onPageFinished(). */
    private fun cancelPendingUnmuteRetries() {
        pendingUnmuteRunnables.forEach { main.removeCallbacks(it) }
        pendingUnmuteRunnables.clear()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Splash
    // ─────────────────────────────────────────────────────────────────────────

    private fun dismissSplash() {
        if (splashDismissed) return
        splashDismissed = true
        main.post {
            splashView.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction { splashView.visibility = View.GONE }
                .start()
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Low-spec device gate
    // ─────────────────────────────────────────────────────────────────────────

    private fun showUnsupportedDeviceScreen() {
        applyImmersiveMode()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#05071f"))
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(ImageView(this@MainActivity).apply {
                setImageResource(R.drawable.uflx_logo_transparent)
                layoutParams = LinearLayout.LayoutParams(180, 180).apply { bottomMargin = 48 }
            })
            addView(TextView(this@MainActivity).apply {
                text = "This device isn't supported"
                setTextColor(Color.WHITE)
                textSize = 26f
                gravity = Gravity.CENTER
            })
            addView(TextView(this@MainActivity).apply {
                text = "Your Fire TV / Android TV is too old to play UFLX TV smoothly.\n" +
                       "Please use a newer Fire TV Stick or Android TV device."
                setTextColor(Color.parseColor("#9fb6ff"))
                textSize = 16f
                gravity = Gravity.CENTER
                setPadding(0, 24, 0, 0)
            })
        }
        root.addView(column, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.CENTER })
        setContentView(root)
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Immersive mode
    // ─────────────────────────────────────────────────────────────────────────

    private fun applyImmersiveMode() {
        // Hide status and navigation bars (sticky immersive mode).
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        )
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applyImmersiveMode()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Key handling
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Intercepts remote-control keys at the activity level so the very first
     * OK/D-pad-center press anywhere tries to unlock audio.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!::webView.isInitialized) return super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_BUTTON_A,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    if (!audioUnlocked) {
                        audioUnlocked = true
                        // Ask the page to unmute now that the user has pressed OK.
                        attemptUnmute("ok-press")
                        main.post { soundHint.visibility = View.GONE }
                    }
                    // Let the key ALSO reach the web page.
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (!::webView.isInitialized) { finish(); return }
        when {
            customView != null -> webView.webChromeClient?.onHideCustomView()
            webView.canGoBack() -> webView.goBack()
            else -> finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::webView.isInitialized) webView.saveState(outState)
    }

    /**
     * Requests a 1920x1080 display mode (highest refresh rate available) for
     * this window, if the display exposes one.
     */
    private fun preferDisplayMode1080p() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        try {
            val display = windowManager.defaultDisplay ?: return
            val mode = display.supportedModes
                .filter { it.physicalWidth == 1920 && it.physicalHeight == 1080 }
                // Prefer the highest refresh rate at 1080p (e.g. 60Hz beats 50Hz).
                .maxByOrNull { it.refreshRate }
                ?: run { Log.d(TAG, "no 1080p display mode exposed — staying at native resolution"); return }
            val attrs = window.attributes
            DisplayModeApi.setPreferredDisplayModeId(attrs, mode.modeId)
            window.attributes = attrs
            Log.d(TAG, "requested 1080p display mode id=${mode.modeId} @${mode.refreshRate}Hz")
        } catch (e: Exception) {
            Log.d(TAG, "preferDisplayMode1080p failed: ${e.message}")
        }
    }

    /**
     * Resumes the WebView with the activity. If we were away for longer than
     * RELOAD_AFTER_BG_MS, the site is reloaded.
     */
    override fun onResume() {
        super.onResume()
        if (!::webView.isInitialized) return
        webView.onResume()
        webView.resumeTimers()
        if (lastPausedAt > 0 &&
            SystemClock.elapsedRealtime() - lastPausedAt > RELOAD_AFTER_BG_MS) {
            Log.d(TAG, "Resumed after long background — reloading for freshness")
            webView.reload()
        }
    }

    override fun onPause() {
        super.onPause()
        if (!::webView.isInitialized) return
        // Suspend the WebView and its timers while the app is off-screen.
        webView.onPause()
        webView.pauseTimers()
        lastPausedAt = SystemClock.elapsedRealtime()
    }

    override fun onDestroy() {
        main.removeCallbacksAndMessages(null) // drop queued retries and the splash timer
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }
}
