package top.melbefen.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class ReaderTest : AppTest() {

    @Before
    fun openTheWork() {
        offerVersion(6)
        launch()
        tap("个人创作")
        tap("少年文集")
    }

    @Test
    fun readsPagesAndResumesAtTheLastPageRead() {
        tap("后记")
        waitFor("3 / 3")
        compose.onNodeWithText("下一页").assertIsNotEnabled()
        tap("上一页")
        waitFor("2 / 3")
        tap("上一页")
        waitFor("1 / 3")
        compose.onNodeWithText("上一页").assertIsNotEnabled()
        // A tap on the page's right third turns to the next page.
        compose.waitUntil(10_000) { gone("正在渲染…") }
        compose.onRoot().performTouchInput { click(centerRight.copy(x = width * 0.9f)) }
        waitFor("2 / 3")
        compose.onNodeWithText("下一页").assertIsEnabled()
        // A page is kept as the last read once it is drawn.
        compose.waitUntil(10_000) { activity.getSharedPreferences("reader", 0).getInt("page:essays", -1) == 1 }
        tap("返回")
        // The list is composed anew after the reader, so the card opens collapsed.
        tap("少年文集")
        tap("打开全书 PDF")
        waitFor("2 / 3")
        back()
        waitFor("共 2 册")
        // The second opening read the PDF from the cache.
        val paths = List(stub.server.requestCount) { stub.server.takeRequest().path }
        assertEquals(1, paths.count { it == "/pdf/essays.pdf" })
    }

    @Test
    fun aFailedDownloadShowsWhy() {
        stub.responses["/pdf/essays.pdf"] = MockResponse().setResponseCode(404)
        tap("打开全书 PDF")
        waitFor("打开失败")
        compose.onNodeWithText("服务器返回 404").assertExists()
    }
}
