/*
 * Builds the main activity screen from a bottom tab bar, a content area and a full-screen PDF
 * reader that take their cues from shared state. The tab bar writes the selected index, the
 * content shows the native works list or the activity's single web view, and picking a work sets
 * the PDF target that swaps the reader in. An update dialog appears once version info arrives.
 * Back presses close the reader first, then step back in web history, then return to tab 0, then
 * finish the activity.
 */
package top.melbefen.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import top.melbefen.app.data.AppVersion
import top.melbefen.app.data.RouteTable
import top.melbefen.app.ui.PdfReaderScreen
import top.melbefen.app.ui.PdfTarget
import top.melbefen.app.ui.UpdateDialog
import top.melbefen.app.ui.WebHost
import top.melbefen.app.ui.WorksScreen

@Composable
internal fun MainActivity.MainActivityContent() {
    // Index into RouteTable.tabs that survives configuration changes; it is only ever set to a
    // tab-bar index or 0.
    val sel = rememberSaveable { mutableIntStateOf(0) }
    // Held with remember only, so an open reader is not restored after recreation.
    val pdf = remember { mutableStateOf<PdfTarget?>(null) }

    // App 内更新：启动时检查新版本，有新版本就弹 Dialog。
    val updateInfo = remember { mutableStateOf<AppVersion?>(null) }
    // Keyed on Unit, so the fetch runs once per entry into composition, not on each recomposition;
    // a null result shows no dialog.
    LaunchedEffect(Unit) {
        updateInfo.value = fetchAppVersion()
    }
    updateInfo.value?.let { info ->
        UpdateDialog(version = info, onDismiss = { updateInfo.value = null })
    }

    val current = RouteTable.tabs[sel.intValue]
    // The enabled flags are opposites, so exactly one back handler is active at a time.
    BackHandler(enabled = pdf.value != null) { pdf.value = null }
    BackHandler(enabled = pdf.value == null) {
        // For example, on a web tab with history the web view goes back; on tab 2 without history
        // the app jumps to tab 0; on tab 0 it finishes.
        if (!current.native && webView.canGoBack()) {
            webView.goBack()
        } else if (sel.intValue != 0) {
            sel.intValue = 0
        } else {
            finish()
        }
    }

    // The early return skips the scaffold while reading, and the close callback clears the target
    // so the tabs come back.
    if (pdf.value != null) {
        PdfReaderScreen(target = pdf.value!!) { pdf.value = null }
        return
    }

    val navBg = MaterialTheme.colorScheme.background
    Scaffold(
        containerColor = navBg,
        bottomBar = { ScaffoldBottomBar(sel, this@MainActivityContent) },
    ) { padding ->
        ScaffoldContent(current = current, activity = this@MainActivityContent, pdf = pdf, padding = padding)
    }
}

/** 底部 Tab 栏：每个 [RouteTable.tabs] 一项，点击切换 [sel]。 */
@Composable
internal fun ScaffoldBottomBar(sel: MutableIntState, activity: MainActivity) {
    NavigationBar {
        RouteTable.tabs.forEachIndexed { index, tab ->
            NavigationBarItem(
                selected = sel.intValue == index,
                onClick = { sel.intValue = index },
                icon = { Icon(tab.icon, contentDescription = null) },
                label = { Text(tab.label) },
            )
        }
    }
}

/** 当前 Tab 的内容：原生 Tab 是作品列表，其余 Tab 共用 [MainActivity.webView]。 */
@Composable
internal fun ScaffoldContent(
    current: RouteTable.Tab,
    activity: MainActivity,
    pdf: MutableState<PdfTarget?>,
    padding: PaddingValues,
) {
    // A picked work becomes a PdfTarget carrying its jump value, which makes MainActivityContent
    // show the reader.
    if (current.native) {
        WorksScreen(Modifier.padding(padding)) { work, jump ->
            pdf.value = PdfTarget(work.id, work.title, work.pdf, jump)
        }
    } else {
        // Every web tab shares one web view, which is handed the URL of the current tab.
        WebHost(activity.webView, current.url, Modifier.padding(padding))
    }
}
