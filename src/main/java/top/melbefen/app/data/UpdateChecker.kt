package top.melbefen.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import top.melbefen.app.BuildConfig
import java.util.concurrent.TimeUnit

object UpdateChecker {

    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Extra fields in the server response are ignored instead of failing the parse.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** version.json 的地址。 */
    var url = "https://site.example/api/version.json"

    /** 有更新返回 [AppVersion]，无更新返回 null；检查失败时抛出异常。 */
    suspend fun check(): AppVersion? = withContext(Dispatchers.IO) {
        // Network errors, timeouts, server errors and parse errors are thrown to the caller.
        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .build()
        // `use` closes the response on every path, including the thrown server error and the early
        // null return.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("服务器返回 ${resp.code}")
            val body = resp.body?.string() ?: return@withContext null
            json.decodeFromString<VersionResponse>(body).latest
        }
            // 仅当远端版本号高于当前版本号时视为有更新
            ?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
    }
}
