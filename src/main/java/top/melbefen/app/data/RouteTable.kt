/*
 * Decides how the app shell treats a link: links on the one configured host load in the WebView,
 * other schemes and outside hosts go to the system through ACTION_VIEW, and host paths under
 * blocked prefixes only raise a toast. It also lists the bottom navigation tabs, each building its
 * URL from BASE_URL plus its path, and opens PDFs with an optional page fragment.
 */
package top.melbefen.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 路由表：原生层负责壳体 + 底部 Tab。
 *
 * - 同域（[HOST]）→ WebView 内部跳转
 * - 域外 http(s) 及非 http(s) 链接 → 交给系统
 * - WebView 内不开放的路径（/admin, /dschat）→ 提示用户在浏览器中打开
 */
object RouteTable {

    const val HOST = "site.example"
    const val BASE_URL = "https://$HOST"

    /** 原生 NavigationBar Tab。 */
    data class Tab(val label: String, val path: String, val icon: ImageVector, val native: Boolean = false) {
        val url: String get() = BASE_URL + path
    }

    val tabs = listOf(
        Tab("首页", "/", Icons.Filled.Home),
        Tab("个人创作", "/works/", Icons.Filled.Create, native = true),
        Tab("电子报", "/issues/", Icons.AutoMirrored.Filled.List),
        Tab("马列经典", "/classics/", Icons.Filled.Star),
        Tab("搜索", "/search/", Icons.Filled.Search)
    )

    /** WebView 内不开放的路径前缀 */
    private val blockedPrefixes = listOf("/admin", "/dschat")

    /**
     * A link with no host, such as mailto:, is never internal; a subdomain of HOST is not internal
     * either.
     */
    fun isInternal(uri: Uri): Boolean = uri.host?.lowercase() == HOST

    /**
     * Only internal links can be blocked, and a null path never matches.
     */
    fun isBlocked(uri: Uri): Boolean =
        isInternal(uri) && blockedPrefixes.any { uri.path?.startsWith(it) == true }

    /** 处理链接：返回 true 表示已处理（交给系统或已提示），调用方应放弃 WebView 加载。 */
    fun handle(context: Context, uri: Uri): Boolean {
        // A null or non-http(s) scheme reaches the system even when the host matches.
        if (uri.scheme != "http" && uri.scheme != "https") {
            // tel:/mailto: 等交给系统
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
            return true
        }
        // This runs before the outside-host test, because blocked links are internal and would
        // otherwise fall through to WebView loading.
        if (isBlocked(uri)) {
            Toast.makeText(context, "该功能请在浏览器中打开", Toast.LENGTH_SHORT).show()
            return true
        }
        if (!isInternal(uri)) {
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
            // True is returned even when no app can take the intent.
            return true
        }
        return false
    }

    /** 用系统 PDF 阅读器打开（可带页码锚点） */
    fun openPdf(context: Context, pdfUrl: String, page: Int?) {
        // For example, page 5 appends "#page=5".
        val url = if (page != null) "$pdfUrl#page=$page" else pdfUrl
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        runCatching { context.startActivity(intent) }
            .onFailure { Toast.makeText(context, "没有可打开 PDF 的应用", Toast.LENGTH_SHORT).show() }
    }

}
