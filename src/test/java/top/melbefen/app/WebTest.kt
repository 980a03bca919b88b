/*
 * Tests the shared WebView: which URL a web tab loads, how its client routes links, the script run
 * when a page finishes, the back order through history, tabs and finish, and RouteTable.openPdf's
 * handoff to other apps. Every test starts with offerVersion(6) and a launch, so no update dialog
 * is showing.
 */
package top.melbefen.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.melbefen.app.data.RouteTable

class WebTest : AppTest() {

    @Before
    fun start() {
        offerVersion(6)
        launch()
    }

    @Test
    fun aWebTabLoadsItsPage() {
        tap("搜索")
        compose.waitForIdle()
        // The 搜索 tab loads its URL into activity.webView, the one instance all tabs share.
        assertEquals("https://site.example/search/", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun linksAreRoutedAndPagesGetTheVersion() {
        val client = shadowOf(activity.webView).webViewClient
        // Calls the client directly with a stub request, so no page is actually loaded.
        fun open(url: String) = client.shouldOverrideUrlLoading(activity.webView, request(url))

        // A same-site path returns false, which leaves the load to the WebView, and starts no
        // activity.
        assertFalse(open("https://site.example/issues/1/"))
        assertNull(app.nextStartedActivity)
        // These paths are blocked in the app: the call returns true, a toast appears, and no
        // browser opens.
        for (path in listOf("/admin/users", "/dschat")) {
            ShadowToast.reset()
            assertTrue(open("https://site.example$path"))
            assertEquals("该功能请在浏览器中打开", ShadowToast.getTextOfLatestToast())
        }
        assertNull(app.nextStartedActivity)
        // Another host or a non-web scheme is handed to an ACTION_VIEW intent with the URL
        // unchanged.
        for (url in listOf("https://other.example/a", "mailto:me@site.example")) {
            assertTrue(open(url))
            val intent = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }

        client.onPageFinished(activity.webView, "https://site.example/")
        // Only checks that the script contains the quoted version name.
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("'v0.3.3'"))
    }

    @Test
    fun backStepsThroughHistoryThenTabsThenFinishes() {
        tap("搜索")
        // The shadow's history is set by hand, because no page was really navigated.
        shadowOf(activity.webView).setCanGoBack(true)
        back()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        compose.onNodeWithText("搜索").assertIsSelected()
        shadowOf(activity.webView).setCanGoBack(false)
        // With no history left, back moves from the selected tab to 首页; only a third back finishes
        // the activity.
        back()
        compose.onNodeWithText("首页").assertIsSelected()
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun openPdfUsesTheSystemViewer() {
        // A page number is appended as a #page= fragment; null appends nothing.
        RouteTable.openPdf(activity, "https://works.example/a.pdf", 3)
        assertEquals("https://works.example/a.pdf#page=3", app.nextStartedActivity.dataString)
        // Now Robolectric reports that no activity handles the intent, so openPdf shows its toast.
        app.checkActivities(true)
        RouteTable.openPdf(activity, "https://works.example/a.pdf", null)
        assertEquals("没有可打开 PDF 的应用", ShadowToast.getTextOfLatestToast())
    }

    /**
     * A stub request for a main-frame GET with a user gesture and no headers.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
