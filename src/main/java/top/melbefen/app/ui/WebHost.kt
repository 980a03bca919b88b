/*
 * Builds a WebView set up for the app's site, with JavaScript, DOM storage, zoom and an app-tagged
 * user agent. Link navigation goes through RouteTable, and the app version is written into each
 * finished page. WebHost embeds a WebView passed in by the caller and loads a new URL only when it
 * differs from the current one.
 */
package top.melbefen.app.ui

import android.graphics.Color
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import top.melbefen.app.BuildConfig
import top.melbefen.app.data.RouteTable

fun createWebView(context: android.content.Context): WebView = WebView(context).apply {
    layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
    )
    setBackgroundColor(Color.parseColor("#F7F1E3"))
    overScrollMode = WebView.OVER_SCROLL_NEVER
    with(settings) {
        javaScriptEnabled = true
        domStorageEnabled = true
        loadsImagesAutomatically = true
        useWideViewPort = true
        loadWithOverviewMode = true
        builtInZoomControls = true
        displayZoomControls = false
        setSupportZoom(true)
        // Appends to the default user agent so pages can detect the app and its version.
        userAgentString = "$userAgentString HongqiApp/${BuildConfig.VERSION_NAME}"
    }
    webViewClient = object : WebViewClient() {
        // A true result means RouteTable took the URL and the WebView skips it. A false result
        // lets the WebView load it.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            RouteTable.handle(context, request.url)

        override fun onPageFinished(view: WebView, url: String?) {
            // Runs after every finished load, so in-site navigation also gets the version text.
            injectVersion(view)
        }
    }
    loadUrl("https://app-site.example/")
}

private fun injectVersion(view: WebView) {
    // Every element with a data-app-version attribute gets its text replaced by 'v' plus the
    // version name, for example v1.2.0 when VERSION_NAME is 1.2.0.
    view.evaluateJavascript(
        """(function () {
  var els = document.querySelectorAll('[data-app-version]');
  for (var i = 0; i < els.length; i++) { els[i].textContent = 'v${BuildConfig.VERSION_NAME}'; }
})();""",
        null,
    )
}

@Composable
fun WebHost(webView: WebView, url: String, modifier: Modifier = Modifier) {
    LaunchedEffect(url) {
        val current = webView.url
        if (current == null || current.trimEnd('/') != url.trimEnd('/')) {
            webView.loadUrl(url)
        }
    }
    // The factory returns the passed-in view instead of creating one, so its loaded page and
    // history are the caller's.
    AndroidView(factory = { webView }, modifier = modifier)
}
