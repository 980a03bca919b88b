/*
 * Tests the 个人创作 list served from works.json: the count and meta lines, expanding and collapsing a
 * card, the error with retry when the load fails, and the footer's update check.
 */
package top.melbefen.app

import androidx.compose.ui.test.onNodeWithText
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class WorksTest : AppTest() {

    @Before
    fun noUpdateAtStart() = offerVersion(6)

    @Test
    fun listsWorksAndExpandsTheirContents() {
        launch()
        tap("个人创作")
        waitFor("共 2 册")
        compose.onNodeWithText("2015—2018 · 3 篇 · 3 页").assertExists()
        // No time and no pages: only the piece count, which counts leaves through nested groups.
        show("4 篇")
        compose.onNodeWithText("散文  议论").assertExists()
        tap("少年文集")
        waitFor("故乡的河")
        compose.onNodeWithText("P2").assertExists()
        compose.onNodeWithText("打开全书 PDF").assertExists()
        // Tapping the title again collapses the card and hides its contents.
        tap("少年文集")
        compose.waitForIdle()
        assertTrue(gone("故乡的河"))
    }

    @Test
    fun aFailedLoadShowsTheErrorAndRetryLoads() {
        stub.responses["/api/works.json"] = MockResponse().setResponseCode(500)
        launch()
        tap("个人创作")
        waitFor("载入失败")
        compose.onNodeWithText("服务器返回 500").assertExists()
        // With the override removed, the retry gets the file under stubs/ instead.
        stub.responses.remove("/api/works.json")
        tap("重试")
        waitFor("共 2 册")
    }

    @Test
    fun footerChecksForUpdates() {
        launch()
        tap("个人创作")
        tap("检查更新")
        waitFor("已是最新版本")
        // Changes the answer between the two checks; the second check fetches again and shows the
        // dialog for v7.
        offerVersion(7)
        tap("检查更新")
        waitFor("去下载")
        compose.onNodeWithText("v7").assertExists()
    }
}
