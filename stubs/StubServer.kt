/*
 * Stand-in for the app's two servers, which can't be reached here (works.example: works.json and
 * the PDFs; site.example: /api/version.json): a static file server on 127.0.0.1:8765 that serves
 * the files under stubs/, 404 when there is none. Starting it points WorksApi and UpdateChecker at
 * it. [responses] lets a test answer a path itself instead.
 */
package top.melbefen.app.stubs

import java.io.File
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.rules.ExternalResource
import top.melbefen.app.data.UpdateChecker
import top.melbefen.app.data.WorksApi

class StubServer(private val root: File = File("stubs")) : ExternalResource() {

    val server = MockWebServer()
    val responses = ConcurrentHashMap<String, MockResponse>()

    public override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                responses[path]?.let { return it }
                val file = File(root, path)
                if (!file.isFile) return MockResponse().setResponseCode(404)
                val type = if (file.name.endsWith(".pdf")) "application/pdf" else "application/json; charset=utf-8"
                return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(file.readBytes()))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 8765)
        WorksApi.endpoint = server.url("/api/works.json").toString()
        UpdateChecker.url = server.url("/api/version.json").toString()
    }

    public override fun after() = server.shutdown()
}
