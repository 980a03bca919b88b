package top.melbefen.app.data

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** PDF 本地缓存：首次下载到应用缓存目录，之后直接复用。 */
object PdfStore {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Returns the cached file of [url], downloading it first when it isn't cached yet. */
    suspend fun ensure(context: Context, url: String): File = withContext(Dispatchers.IO) {
        val file = File(context.cacheDir, "pdf/${url.hashCode().toUInt().toString(16)}.pdf")
        if (file.exists()) return@withContext file
        file.parentFile?.mkdirs()
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) error("服务器返回 ${resp.code}")
            val body = resp.body ?: error("空响应")
            // Written under another name first, so an interrupted download is never reused.
            val part = File(file.path + ".part")
            part.outputStream().use { body.byteStream().copyTo(it) }
            part.renameTo(file)
        }
        file
    }
}
