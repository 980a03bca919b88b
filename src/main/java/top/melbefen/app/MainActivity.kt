package top.melbefen.app

import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import top.melbefen.app.data.AppVersion
import top.melbefen.app.data.UpdateChecker
import top.melbefen.app.ui.AppFonts
import top.melbefen.app.ui.createWebView

class MainActivity : ComponentActivity() {

    /** 所有网页 Tab 共用的一个 WebView，首次使用时创建。 */
    val webView: WebView by lazy { createWebView(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before AppFonts.serifZhBold is first read.
        AppFonts.init(this)
        setContent {
            MaterialTheme { MainActivityContent() }
        }
    }

    /** The check at start stays silent: a failure gives null, as no update does. */
    suspend fun fetchAppVersion(): AppVersion? = runCatching { UpdateChecker.check() }.getOrNull()
}
