/*
 * Drives MainActivity under Robolectric with the Firestore stub: each test writes the links
 * document as JSON into a temporary file named by the firestore.data property, starts the
 * activity, then calls its WebView client and chrome client directly as the WebView would. It
 * checks the loaded URL, the started intents, the webview_cache preferences and whether the dice
 * game was opened. The property is cleared after every test, so one test's store never feeds the
 * next. Where a test clears it before a later start, the stub's get fails, which shows that start
 * draws its link from the cache or saved state instead.
 */
package com.example.dicegame

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun closeStore() {
        System.clearProperty("firestore.data")
    }

    /**
     * Each call writes a new file in the rule's folder, so a test can swap the store between
     * starts; the folder is deleted when the test ends.
     */
    private fun store(json: String) =
        System.setProperty("firestore.data", folder.newFile().apply { writeText(json) }.path)

    /**
     * JSONObject.quote escapes the value, so values with spaces or quotes still form valid JSON,
     * stored under the fixed document id and field that the activity reads.
     */
    private fun link(value: String) = store("""{"links": {"001-betano": {"aptoide": ${JSONObject.quote(value)}}}}""")

    /**
     * setup() runs create, start, postCreate, resume and visible, so onCreate through onResume
     * have run when this returns.
     */
    private fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private val Activity.webView get() = findViewById<WebView>(R.id.webView)!!
    /**
     * The shadow hands back the clients the activity installed, letting tests fire their callbacks
     * without any real page load.
     */
    private val Activity.client get() = shadowOf(webView).webViewClient
    private val Activity.chromeClient get() = shadowOf(webView).webChromeClient
    /**
     * Reads the same preferences name and key the activity writes its remembered URL to; null
     * means nothing is stored.
     */
    private val Activity.cachedUrl
        get() = getSharedPreferences("webview_cache", Context.MODE_PRIVATE).getString("cached_final_url", null)

    private fun Activity.openedDiceGame(): Boolean {
        // nextStartedActivity removes the intent it returns, so each call looks at the next one,
        // and no started intent gives false.
        val next = shadowOf(this).nextStartedActivity ?: return false
        return next.component?.className == DiceGameActivity::class.java.name && isFinishing
    }

    /**
     * A minimal request in which only the URL and main-frame flag vary; the other answers are
     * fixed.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    // A page error as the WebView reports it
    private fun Activity.pageError(code: Int, mainFrame: Boolean = true) =
        client.onReceivedError(webView, request("https://www.example.com/", mainFrame), object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = "error $code"
        })

    @Test
    fun startShowsTheWebViewSetUp() {
        link("https://www.example.com/")
        val activity = start().get()

        val webView = activity.webView
        // The WebView is the content frame's first child, which holds because
        // ActivityMainBinding's root is the WebView itself.
        assertSame(webView, activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertTrue(activity.client != null && activity.chromeClient != null)
    }

    @Test
    fun loadsTheFirestoreLinkCleanedUp() {
        val cases = mapOf(
            "  www.example.com/start??ref=app&&lang=ru&&  " to "https://www.example.com/start?ref=app&lang=ru",
            "http://example.com/a" to "http://example.com/a",
            "https://localhost/b" to "https://localhost/b"
        )
        for ((value, expected) in cases) {
            link(value)
            val activity = start().get()
            assertEquals(expected, shadowOf(activity.webView).lastLoadedUrl)
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun firestoreWithoutAUsableLinkOpensTheDiceGameAndClearsTheCache() {
        // Each store lacks a usable link in another way: no document, no such field, an empty
        // value, a value that is no link, and, for null, no store at all, where the stub's Task
        // fails.
        val stores = listOf(
            """{"links": {}}""",
            """{"links": {"001-betano": {"other": "https://www.example.com/"}}}""",
            """{"links": {"001-betano": {"aptoide": ""}}}""",
            """{"links": {"001-betano": {"aptoide": "not-a-link"}}}""",
            null
        )
        for (json in stores) {
            if (json == null) System.clearProperty("firestore.data") else store(json)
            // buildActivity only constructs the activity, so a preference written through it
            // before setup is already there when onCreate reads the cache.
            val controller = Robolectric.buildActivity(MainActivity::class.java)
            // An invalid cached link is passed over, so Firestore is asked
            controller.get().getSharedPreferences("webview_cache", Context.MODE_PRIVATE)
                .edit().putString("cached_final_url", "stale").commit()
            val activity = controller.setup().get()
            assertTrue("store $json", activity.openedDiceGame())
            // The stale cached value is removed, not merely ignored.
            assertNull(activity.cachedUrl)
        }
    }

    // Instrumented, the app's System.currentTimeMillis() follows the looper's clock
    @Test
    @Config(instrumentedPackages = ["com.example.dicegame"])
    fun pageErrorsOpenTheDiceGame() {
        link("https://www.example.com/")
        // Bad URL and file-not-found open the game on their first report, each on a fresh
        // activity.
        for (code in listOf(WebViewClient.ERROR_BAD_URL, WebViewClient.ERROR_FILE_NOT_FOUND)) {
            val activity = start().get()
            activity.pageError(code)
            assertTrue(activity.openedDiceGame())
        }

        // Network errors: on the second within five seconds
        var activity = start().get()
        activity.pageError(WebViewClient.ERROR_HOST_LOOKUP)
        assertFalse(activity.openedDiceGame())
        activity.pageError(WebViewClient.ERROR_CONNECT)
        assertTrue(activity.openedDiceGame())

        // ... or on the third
        activity = start().get()
        repeat(2) {
            activity.pageError(WebViewClient.ERROR_TIMEOUT)
            // Moving the looper clock six seconds puts each error outside the five-second window,
            // so errors at 0 s, 6 s and 12 s open the game only on the third, by count.
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
            assertFalse(activity.openedDiceGame())
        }
        activity.pageError(WebViewClient.ERROR_TIMEOUT)
        assertTrue(activity.openedDiceGame())

        // Other codes, and errors of other frames, don't
        activity = start().get()
        // Three rounds give six errors, more than either threshold, so had any of them counted,
        // the game would have opened.
        repeat(3) {
            activity.pageError(WebViewClient.ERROR_UNKNOWN)
            activity.pageError(WebViewClient.ERROR_HOST_LOOKUP, mainFrame = false)
        }
        assertFalse(activity.openedDiceGame())
    }

    @Test
    fun aLinkThatFinishesLoadingThreeTimesIsRememberedForTheNextStart() {
        link("https://www.example.com/")
        val activity = start().get()
        // Fires onPageFinished as the WebView would at the end of each load.
        val finished = { url: String -> activity.client.onPageFinished(activity.webView, url) }

        repeat(2) { finished("https://www.example.com/") }
        repeat(2) { finished("https://final.example.com/") }
        // Two finishes of the start URL and two of the final one store nothing; the third finish
        // of the same final URL stores it.
        assertNull(activity.cachedUrl)
        finished("https://final.example.com/")
        assertEquals("https://final.example.com/", activity.cachedUrl)

        System.clearProperty("firestore.data")
        val next = start().get()
        // With the property cleared, the stub's get fails, so loading the remembered URL without
        // opening the game shows the start used the cache.
        assertEquals("https://final.example.com/", shadowOf(next.webView).lastLoadedUrl)
        assertFalse(next.openedDiceGame())
    }

    @Test
    fun otherSchemesGoToOtherAppsAndCertificateErrorsAreRefused() {
        link("https://www.example.com/")
        val activity = start().get()

        for (url in listOf("tel:+10000000000", "mailto:user@example.com", "sms:+10000000000", "geo:0,0?q=example")) {
            // Each non-web scheme is taken over (true) and sent out as one ACTION_VIEW intent
            // whose data is the URL unchanged.
            assertTrue(url, activity.client.shouldOverrideUrlLoading(activity.webView, request(url)))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        for (url in listOf("http://www.example.com/", "https://www.example.com/")) {
            // Web URLs stay in the WebView: false, and no intent is started.
            assertFalse(url, activity.client.shouldOverrideUrlLoading(activity.webView, request(url)))
            assertNull(shadowOf(activity).nextStartedActivity)
        }

        var cancelled = false
        activity.client.onReceivedSslError(activity.webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
            // proceed throws, so continuing past the certificate error fails the test; the error
            // itself is passed as null, so the client is expected to answer without reading it.
            override fun proceed() = throw AssertionError("proceeded")
        }, null)
        assertTrue(cancelled)
    }

    /**
     * File-input parameters with the given mode and accept types; the rest are fixed, and
     * createIntent returns a bare Intent.
     */
    private fun fileInput(mode: Int, vararg types: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    private class Received : ValueCallback<Array<Uri>> {
        /**
         * Starts as an empty list so a test tells no callback yet (empty) from a callback with
         * null (nothing picked).
         */
        var value: List<Uri>? = listOf()
        override fun onReceiveValue(value: Array<Uri>?) { this.value = value?.toList() }
    }

    @Test
    fun aFileInputOffersTheCameraAndGetsItsPhoto() {
        link("https://www.example.com/")
        val activity = start().get()
        // Registers a camera app so that an image-capture intent resolves for the chooser below.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Capture" } }
        )
        val received = Received()

        assertTrue(activity.chromeClient.onShowFileChooser(activity.webView, received, fileInput(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*")))

        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        // The camera and image-reading permissions are asked for in a single request, in this
        // order.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES), asked)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val content = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/*", content.type)
        assertFalse(content.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE))
        // The chooser wraps a single-select content intent for the accept type and offers exactly
        // one capture intent, whose output is a content URI of the app's FileProvider authority.
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("content", photo.scheme)
        assertEquals("com.example.dicegame.fileprovider", photo.authority)

        // RESULT_OK with null data stands for the camera having written to its output URI, so that
        // photo URI is what the page receives.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), received.value)
    }

    @Test
    fun aFileInputGetsThePickedFilesOrNothing() {
        link("https://www.example.com/")
        val activity = start().get()
        val picked = listOf(Uri.parse("content://files/1"), Uri.parse("content://files/2"))

        var received = Received()
        activity.chromeClient.onShowFileChooser(activity.webView, received,
            fileInput(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", "application/pdf"))
        var chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val content = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("*/*", content.type)
        assertArrayEquals(arrayOf("image/*", "application/pdf"), content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS))
        // Several picks come back as ClipData items and reach the page as a list in the same
        // order.
        val clip = ClipData.newRawUri("files", picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(picked, received.value)

        received = Received()
        activity.chromeClient.onShowFileChooser(activity.webView, received, fileInput(WebChromeClient.FileChooserParams.MODE_OPEN))
        chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // A single pick arrives as the result's data URI and is passed on as a one-item list.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked[0]))
        assertEquals(picked.take(1), received.value)

        received = Received()
        activity.chromeClient.onShowFileChooser(activity.webView, received, fileInput(WebChromeClient.FileChooserParams.MODE_OPEN))
        chooser = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        // A cancelled chooser delivers null, which differs from the Received start value of an
        // empty list, so this proves the callback was answered.
        assertNull(received.value)
    }

    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        link("https://www.example.com/")
        val activity = start().get()
        // Two history entries make exactly one back step possible.
        shadowOf(activity.webView).pushEntryToHistory("https://www.example.com/")
        shadowOf(activity.webView).pushEntryToHistory("https://www.example.com/next")

        // The first back goes to the earlier entry; with no history left, the second finishes the
        // activity.
        activity.onBackPressed()
        assertEquals("https://www.example.com/", activity.webView.url)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theWebViewStateSurvivesRecreation() {
        link("https://www.example.com/")
        val controller = start()
        shadowOf(controller.get().webView).pushEntryToHistory("https://www.example.com/page")
        val state = Bundle()
        controller.saveInstanceState(state)
        // A deep copy of the saved state is kept before destroy, then fed to a new activity
        // started with the store cleared; its restored page URL and the absence of the game show
        // recreation needs no Firestore.
        val saved = state.deepCopy()
        controller.pause().stop().destroy()

        System.clearProperty("firestore.data")
        val restored = Robolectric.buildActivity(MainActivity::class.java).setup(saved).get()
        assertEquals("https://www.example.com/page", restored.webView.url)
        assertFalse(restored.openedDiceGame())
    }

    @Test
    fun aPagesPermissionRequestIsGrantedOnlyWhenTheUserAllows() {
        link("https://www.example.com/")
        val activity = start().get()
        val resources = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        var answer: List<String>? = null
        // Each ask resets answer, sends a request for camera and microphone, and returns the
        // dialog shown; the page gets no answer until the dialog is closed.
        val ask = {
            answer = null
            activity.chromeClient.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse("https://www.example.com/")
                override fun getResources() = resources
                override fun grant(resources: Array<String>) { answer = resources.toList() }
                override fun deny() { answer = emptyList() }
            })
            ShadowDialog.getLatestDialog() as AlertDialog
        }

        val allowed = ask()
        assertNull(answer)
        // The dialog names the requesting origin.
        assertTrue(allowed.findViewById<TextView>(android.R.id.message)!!.text.contains("https://www.example.com/"))
        allowed.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Dialog button listeners run through a message on the main looper, so it is idled before
        // the answer is read.
        ShadowLooper.idleMainLooper()
        assertEquals(resources.toList(), answer)

        ask().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<String>(), answer)
        // Cancelling counts as a refusal: ask reset answer to null, so the empty list proves deny
        // was called.
        ask().cancel()
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<String>(), answer)
    }
}
