/*
 * Checks what start shows: the five tabs and the update dialog built from the version.json under
 * stubs/, which offers 0.3.4, both when dismissed and when downloading, and the absence of the
 * dialog when offerVersion(6) is set.
 */
package top.melbefen.app

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun startShowsTheTabsAndTheUpdateDialog() {
        launch()
        listOf("首页", "个人创作", "电子报", "马列经典", "搜索").forEach { compose.onNodeWithText(it).assertExists() }
        // No offerVersion here, so the file-backed answer applies.
        waitFor("0.3.4")
        waitFor("阅读器支持双指缩放。", substring = true)
        tap("稍后")
        compose.waitForIdle()
        assertTrue(gone("0.3.4"))
    }

    @Test
    fun downloadOpensTheApkInABrowser() {
        launch()
        tap("去下载")
        val intent = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The URL is the apkUrl from that file, handed on unchanged to the browser.
        assertEquals("http://127.0.0.1:8765/download/app-0.3.4.apk", intent.dataString)
        compose.waitForIdle()
        assertTrue(gone("去下载"))
    }

    @Test
    fun noDialogWithoutANewerVersion() {
        offerVersion(6)
        launch()
        // Waits the full default time, so a dialog that came late would still be seen.
        settle()
        assertTrue(gone("去下载"))
    }
}
