/*
 * Drives MainActivity through Robolectric as the TV launcher would, then checks it from outside:
 * the site load and WebView settings, link filtering, injected scripts, the sound hint, the
 * splash, fullscreen video, Back, backgrounding and page permissions. Helpers find the views by
 * position under the content view (web view 0, hint 1, splash 2), so a change in MainActivity's
 * child order breaks every test. Time moves only through idle(), which advances the paused main
 * looper, so scheduled retries and timeouts are checked at exact millisecond steps.
 * RecordingWebView, registered in the class's Config, keeps every evaluated script so tests can
 * count them, and bridge() calls the page-facing "AndroidTV" object the way page JavaScript would.
 */
package tv.peldezo.app

import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.Display
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/** Robolectric's WebView keeps only the last script; this one keeps them all. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * One list per shadowed WebView, in call order; nothing clears it, so a test's counts include
     * every script since that WebView was created.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Recorded first, then passed to the parent so its own last-script bookkeeping and the
        // callback still work.
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = [RecordingWebView::class])
class MainActivityTest {
    /**
     * The exact script MainActivity evaluates to retry unmuting; tests count exact string matches,
     * so any change to that script's text drops every count to zero.
     */
    private val unmute = "window.__uflxUnmute && window.__uflxUnmute();"

    /** Starts MainActivity as the TV launcher does. */
    private fun launch(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        // The leanback launch intent comes from the manifest; the !! fails the test outright if
        // the manifest declares no leanback launcher entry.
        val intent = app.packageManager.getLeanbackLaunchIntentForPackage(app.packageName)!!
        // setup() runs create, start, postCreate, resume and visible, so the layout exists before
        // the helpers read children.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Runs every main-looper task due within ms; idle(0) runs only tasks already due, such as ones
     * just posted.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun root(a: MainActivity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private fun webView(a: MainActivity) = root(a).getChildAt(0) as WebView
    private fun hint(a: MainActivity) = root(a).getChildAt(1)
    private fun splash(a: MainActivity) = root(a).getChildAt(2)
    private fun scripts(a: MainActivity) = Shadow.extract<RecordingWebView>(webView(a)).scripts

    private fun bridge(a: MainActivity, method: String, vararg args: Any) {
        val bridge = shadowOf(webView(a)).getJavascriptInterface("AndroidTV")
        // Picks the first public method with that name, so overloads are not told apart; args must
        // match the Java parameter types, e.g. an Int and a Boolean for mediaState.
        bridge.javaClass.methods.first { it.name == method }.invoke(bridge, *args)
        // Lets anything the bridge call posted to the main looper run before the caller asserts.
        idle(0)
    }

    /**
     * A minimal request in which only the URL and the main-frame flag vary.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launchLoadsTheSiteFullScreenBehindTheSplash() {
        val activity = launch().get()
        val web = webView(activity)
        assertEquals("https://www.tvsite.example/tv", shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).wasClearCacheCalled())
        with(web.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertTrue(userAgentString.endsWith(" UflxTVApp/1.0"))
            assertEquals(WebSettings.LOAD_NO_CACHE, cacheMode)
            assertFalse(supportZoom())
        }
        assertTrue(web.isFocusable)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        @Suppress("DEPRECATION")
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
        assertEquals(View.VISIBLE, splash(activity).visibility)
        val logo = (splash(activity) as ViewGroup).getChildAt(0) as ImageView
        assertEquals(R.drawable.uflx_logo_transparent, shadowOf(logo.drawable).createdFromResId)
        // The manifest: both launchers resolve to MainActivity, which wears the app's theme.
        val pm = activity.packageManager
        assertEquals(MainActivity::class.java.name, pm.getLaunchIntentForPackage(activity.packageName)!!.component!!.className)
        assertEquals(R.style.Theme_UflxTV, pm.getActivityInfo(activity.componentName, 0).themeResource)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun oldDeviceGetsTheUnsupportedScreenWholeAndBackFinishes() {
        val sdk = Build.VERSION.SDK_INT
        // Fakes an old platform level through reflection; the finally block puts the real value
        // back even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 24)
        try {
            val activity = launch().get()
            idle(0)
            val column = root(activity).getChildAt(0) as ViewGroup
            val title = column.getChildAt(1) as TextView
            val explanation = column.getChildAt(2) as TextView
            assertEquals("This device isn't supported", title.text.toString())
            assertTrue(column.getChildAt(0) is ImageView)
            // The line counts and the height check rely on real text measurement from the NATIVE
            // graphics mode set on this test.
            assertEquals(1, title.lineCount)
            assertEquals(2, explanation.lineCount)
            // The explanation's height must hold its whole text plus top padding, so its second
            // line is not clipped.
            assertTrue(explanation.height >= explanation.layout.height + explanation.paddingTop)
            // Only the unsupported screen is shown: no web view, hint or splash.
            assertEquals(1, root(activity).childCount)
            activity.onBackPressed()
            assertTrue(activity.isFinishing)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun asksForThe1080pModeWithTheHighestRefreshRateOrNone() {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            Display.Mode(1, 3840, 2160, 60f), Display.Mode(2, 1920, 1080, 50f), Display.Mode(3, 1920, 1080, 60f))
        // Of the two 1920x1080 modes, 60 Hz (id 3) beats 50 Hz (id 2); the 3840x2160 mode is
        // ignored even at the same rate.
        assertEquals(3, launch().get().window.attributes.preferredDisplayModeId)
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, Display.Mode(1, 3840, 2160, 60f))
        // With no 1080p mode no preference is set, so the id stays 0.
        assertEquals(0, launch().get().window.attributes.preferredDisplayModeId)
    }

    @Test
    fun staysOnTheSiteAndYouTubeAndLogsMainFrameErrors() {
        val web = webView(launch().get())
        val client = shadowOf(web).webViewClient
        for (url in listOf("https://www.tvsite.example/tv/live", "https://tvsite.example", "https://www.youtube.com/embed/x",
                           "https://youtube-nocookie.com/embed/x", "https://rr1.googlevideo.com/v", "https://i.ytimg.com/vi/x.jpg")) {
            // false means the WebView loads the URL itself: the site with or without www, the
            // YouTube embed hosts and the googlevideo and ytimg hosts.
            assertFalse(url, client.shouldOverrideUrlLoading(web, request(url)))
        }
        for (url in listOf("https://eviltvsite.example/", "https://tvsite.example.evil.example/", "https://example.com/")) {
            // eviltvsite.example ends with the site's name as plain text and
            // tvsite.example.evil.example starts with it, so passing needs a match on the whole
            // host or a dot-separated subdomain of it.
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url)))
        }
        val error = object : android.webkit.WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // Cleared so log lines from the launch do not count.
        ShadowLog.clear()
        // A failed subresource must stay silent; only the main-frame failure below is logged at
        // ERROR, with its error code in the message.
        client.onReceivedError(web, request("https://www.tvsite.example/img.png", mainFrame = false), error)
        assertTrue(ShadowLog.getLogsForTag("UFLX").none { it.type == android.util.Log.ERROR })
        client.onReceivedError(web, request("https://www.tvsite.example/tv"), error)
        assertTrue(ShadowLog.getLogsForTag("UFLX").any { it.type == android.util.Log.ERROR && "-2" in it.msg })
    }

    @Test
    fun eachPageLoadSetsUpThePageAndReschedulesTheUnmuteRetries() {
        val activity = launch().get()
        val web = webView(activity)
        val scripts = scripts(activity)
        val client = shadowOf(web).webViewClient
        // Each finished page gets three scripts in order: the debug flag (false, as this build is
        // not debuggable), a 1920-wide viewport, and the unmute function that reports back through
        // AndroidTV.mediaState(found, muted).
        client.onPageFinished(web, "https://www.tvsite.example/tv")
        assertEquals("window.__uflxDebug = false;", scripts[0])
        assertTrue("width=1920" in scripts[1])
        assertTrue("window.__uflxUnmute = function" in scripts[2] && "AndroidTV.mediaState(found, muted)" in scripts[2])
        idle(500)
        // The second load at t=500 drops the first load's schedule; otherwise its 1000 ms retry
        // would fire 500 ms into the wait below and break the first zero count.
        client.onPageFinished(web, "https://www.tvsite.example/tv") // the first load's retries are dropped
        val retries = { scripts.count { it == unmute } }
        // Retries come 1000, 2500 and 4500 ms after the latest load: 999 gives 0, +1 gives 1,
        // +1500 gives 2, +2000 gives 3, and a further 5000 ms adds none.
        idle(999); assertEquals(0, retries())
        idle(1); assertEquals(1, retries())
        idle(1500); assertEquals(2, retries())
        idle(2000); assertEquals(3, retries())
        idle(5000); assertEquals(3, retries())
    }

    @Test
    fun okPressUnlocksSoundAndHidesTheHintForGood() {
        val activity = launch().get()
        val scripts = scripts(activity)
        // One media element reported muted shows the hint and triggers a single unmute attempt
        // within 400 ms.
        bridge(activity, "mediaState", 1, true)
        assertEquals(View.VISIBLE, hint(activity).visibility)
        idle(400)
        assertEquals(1, scripts.count { it == unmute }) // the first media found is unmuted once
        // An unmuted report hides the hint; a muted one shows it again until OK is pressed.
        bridge(activity, "mediaState", 1, false)
        assertEquals(View.GONE, hint(activity).visibility)
        bridge(activity, "mediaState", 1, true)
        assertEquals(View.VISIBLE, hint(activity).visibility)
        // DPAD_CENTER counts as OK: it hides the hint and evaluates the unmute script once more,
        // making two.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        idle(0)
        assertEquals(View.GONE, hint(activity).visibility)
        assertEquals(2, scripts.count { it == unmute })
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)) // only the first OK unlocks
        // After that unlock, neither ENTER nor a new muted report with two elements shows the hint
        // or adds an unmute attempt.
        bridge(activity, "mediaState", 2, true)
        idle(400)
        assertEquals(View.GONE, hint(activity).visibility)
        assertEquals(2, scripts.count { it == unmute })
    }

    @Test
    fun anUnmutedReportCancelsThePendingRetries() {
        val activity = launch().get()
        val web = webView(activity)
        shadowOf(web).webViewClient.onPageFinished(web, "https://www.tvsite.example/tv")
        // An unmuted report (zero elements found) cancels the load's retries; 5000 ms passes the
        // last retry time of 4500 ms.
        bridge(activity, "mediaState", 0, false)
        idle(5000)
        assertEquals(0, scripts(activity).count { it == unmute })
    }

    @Test
    fun splashLeavesWhenVideoPlaysOrAfterSixSeconds() {
        val playing = launch().get()
        // A videoPlaying call hides the splash within 400 ms.
        bridge(playing, "videoPlaying")
        idle(400)
        assertEquals(View.GONE, splash(playing).visibility)

        val waiting = launch().get()
        // Without it the splash stays at 5900 ms and is gone by 6400 ms.
        idle(5900)
        assertEquals(View.VISIBLE, splash(waiting).visibility)
        idle(500)
        assertEquals(View.GONE, splash(waiting).visibility)
    }

    @Test
    fun html5FullscreenCoversTheWindowOnceAndRestoresTheWebView() {
        val activity = launch().get()
        val web = webView(activity)
        val chrome = shadowOf(web).webChromeClient
        val video = View(activity)
        var hidden = 0
        // Showing a custom view adds it to the decor view and hides the WebView.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden++ })
        assertEquals(activity.window.decorView, video.parent)
        assertEquals(View.GONE, web.visibility)
        var refused = false
        // A second show while one is on screen is refused by calling its callback at once.
        chrome.onShowCustomView(View(activity), WebChromeClient.CustomViewCallback { refused = true })
        assertTrue(refused)
        // Hiding detaches the view, calls the first callback exactly once and shows the WebView
        // again.
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(1, hidden)
        assertEquals(View.VISIBLE, web.visibility)
    }

    @Test
    @Suppress("DEPRECATION")
    fun backLeavesFullscreenThenGoesBackThenFinishes() {
        val activity = launch().get()
        val web = webView(activity)
        val video = View(activity)
        shadowOf(web).webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback {})
        shadowOf(web).setCanGoBack(true)
        // Back takes three steps: leave fullscreen without touching history, then go back in the
        // WebView while it can, then finish.
        activity.onBackPressed()
        assertNull(video.parent)
        assertEquals(0, shadowOf(web).goBackInvocations)
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backgroundReloadsOnlyAfterThreeSecondsAndRecreationRestores() {
        val controller = launch()
        val web = webView(controller.get())
        // Pausing also pauses the WebView; a 2000 ms absence resumes without a reload.
        controller.pause()
        assertTrue(shadowOf(web).wasOnPauseCalled())
        idle(2000)
        controller.resume()
        assertTrue(shadowOf(web).wasOnResumeCalled())
        assertEquals(0, shadowOf(web).reloadInvocations)
        controller.pause()
        // An absence of 3500 ms, past the 3 s limit, reloads once on resume.
        idle(3500)
        controller.resume()
        assertEquals(1, shadowOf(web).reloadInvocations)

        shadowOf(web).pushEntryToHistory("https://www.tvsite.example/tv/live")
        // Recreation destroys the old WebView; the new one comes back at the pushed history entry
        // and, unlike a fresh launch, does not clear the cache.
        controller.recreate()
        assertTrue(shadowOf(web).wasDestroyCalled())
        val restored = webView(controller.get())
        assertEquals("https://www.tvsite.example/tv/live", shadowOf(restored).lastLoadedUrl) // restored, not reloaded
        assertFalse(shadowOf(restored).wasClearCacheCalled())
    }

    @Test
    fun grantsPagePermissionsAndLogsDiagnosticsInDebugBuilds() {
        // Marks the app debuggable before launch, as the debug-only behaviour below depends on
        // that flag.
        RuntimeEnvironment.getApplication().applicationInfo.flags =
            RuntimeEnvironment.getApplication().applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val activity = launch().get()
        val chrome = shadowOf(webView(activity)).webChromeClient
        val asked = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // Returns what the page was given: the resources on grant, an empty array on deny, or null
        // if neither was called.
        fun ask(origin: String): Array<String>? {
            var granted: Array<String>? = null
            chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = asked
                override fun grant(resources: Array<String>) { granted = resources }
                override fun deny() { granted = emptyArray() }
            })
            return granted
        }
        // The site's origin gets every requested resource; any other origin is denied, so the size
        // is 0.
        assertTrue(asked.contentEquals(ask("https://www.tvsite.example")))
        assertEquals(0, ask("https://frame.example")?.size) // another origin gets no camera or microphone
        chrome.onConsoleMessage(ConsoleMessage("hello", "page.js", 7, ConsoleMessage.MessageLevel.LOG))
        bridge(activity, "log", "viewport innerW=1920")
        val logs = ShadowLog.getLogsForTag("UFLX").map { it.msg }
        // In debug builds console messages are logged as "console(line): message" and bridge log
        // calls as "js: " plus the text, under the UFLX tag.
        assertTrue("console(7): hello" in logs && "js: viewport innerW=1920" in logs)
    }
}
