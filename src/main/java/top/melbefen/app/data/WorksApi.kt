/*
 * Fetches the works list over HTTP and turns it into Work objects: load runs the blocking OkHttp
 * call on the IO dispatcher, throws on a non-2xx status or a missing body, and returns the works
 * field of the decoded WorksResponse.
 */
package top.melbefen.app.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/** 纯 HTTP + JSON，无 Bearer。 */
object WorksApi {

    /** works.json 的地址。 */
    var endpoint = "https://works.example/api/works.json"

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Unknown JSON keys are skipped, so extra fields from the server don't fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun load(): List<Work> = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(endpoint)
            .header("Accept", "application/json")
            .build()
        // use closes the response even when error throws inside the block.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("服务器返回 ${resp.code}")
            val body = resp.body?.string() ?: error("空响应")
            json.decodeFromString(WorksResponse.serializer(), body).works
        }
    }
}

/** 树中叶子节点的总数（只计入没有子节点的节点）。 */
fun List<TocNode>.countLeaves(): Int = sumOf { if (it.children.isEmpty()) 1 else it.children.countLeaves() }
