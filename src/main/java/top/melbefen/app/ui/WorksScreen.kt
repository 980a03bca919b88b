/*
 * Shows the home screen's list of works, loaded through WorksApi, as cards that expand to show a
 * clickable table of contents. WorksScreen holds the loaded list, the error text and a reload
 * counter. Incrementing the counter restarts the load. Each state picks one of three views: an
 * error with retry, a spinner, or the list. WorkCard and the recursive TocRows report a picked
 * page (or null for the whole book) through the single onOpenPdf callback. AboutFooter, the list's
 * last item, runs an update check and shows a dialog when a newer version is reported.
 */
package top.melbefen.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import top.melbefen.app.BuildConfig
import top.melbefen.app.data.AppVersion
import top.melbefen.app.data.TocNode
import top.melbefen.app.data.Work
import top.melbefen.app.data.WorksApi

// 首页：作品列表。
// 不使用 Material3 TopAppBar / NavigationBar 等组件。

@Composable
fun WorksScreen(
    modifier: Modifier = Modifier,
    onOpenPdf: (Work, jump: Int?) -> Unit
) {
    // A null list means the data is still loading or the load failed; the spinner shows only while
    // both this and error are null.
    var works by remember { mutableStateOf<List<Work>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // This counter exists only as the LaunchedEffect key. Any change to its value restarts the
    // load.
    var reload by remember { mutableIntStateOf(0) }
    // Maps a work id to whether its card is open, and a missing id counts as closed. It is not
    // keyed on reload, so open cards stay open after a retry.
    val expanded = remember { mutableStateMapOf<String, Boolean>() }

    // Changing reload cancels any running load and starts this block again.
    LaunchedEffect(reload) {
        // Both values are cleared before loading, so a retry goes back to the spinner instead of
        // keeping the old error or list on screen.
        error = null
        works = null
        try {
            works = WorksApi.load()
        } catch (e: Throwable) {
            // Exceptions without a message fall back to a fixed text, so ErrorState always gets a
            // non-null string.
            error = e.message ?: "加载失败"
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        SiteHeaderBar()

        Box(modifier = Modifier.weight(1f)) {
            // The state is copied into locals so the when branches below can smart-cast them.
            // Delegated properties cannot be smart-cast.
            val err = error
            val list = works
            when {
                // The error branch is checked first, so a failure shows instead of the spinner
                // even though works is also null.
                err != null -> ErrorState(message = err, onRetry = { reload++ })
                list == null -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.primary
                )
                else -> LazyColumn(
                    contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    item { WorksListHeader(list.size) }
                    // Work ids become the lazy-list keys, so they must be unique within the list;
                    // duplicate keys make LazyColumn throw.
                    items(list, key = { w -> w.id }) { w ->
                        WorkCard(
                            work = w,
                            expanded = expanded[w.id] == true,
                            onToggle = { expanded[w.id] = !(expanded[w.id] ?: false) },
                            onOpenPdf = onOpenPdf
                        )
                    }
                    item { AboutFooter() }
                }
            }
        }
    }
}

// —— 自定义顶部栏：只用纯布局，文字保持单行 + 省略号，绝不折行 / 不溢出 ——
@Composable
private fun SiteHeaderBar() {
    Surface(
        color = MaterialTheme.colorScheme.background,
        shadowElevation = 0.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight makes this column take the row's leftover width, so long titles are cut
            // with an ellipsis instead of pushing past the screen edge.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp, top = 12.dp, bottom = 12.dp, end = 8.dp)
            ) {
                Text(
                    "鸿启杂谈",
                    fontFamily = AppFonts.serifZhBold,
                    fontWeight = FontWeight.Bold,
                    fontSize = 22.sp,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    "张三 / 李四 文集阅读器",
                    fontSize = 12.5.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

@Composable
private fun AboutFooter() {
    // This scope is cancelled when the footer leaves composition, so an update check running at
    // that moment is cancelled with it.
    val scope = rememberCoroutineScope()
    // This flag disables the button while a check runs, so two checks cannot overlap. Only
    // onFinished clears it.
    var checking by remember { mutableStateOf(false) }
    var checkMsg by remember { mutableStateOf<String?>(null) }
    var updateInfo by remember { mutableStateOf<AppVersion?>(null) }

    // The dialog is shown whenever a newer version has been stored, and dismissing it sets the
    // value back to null.
    if (updateInfo != null) {
        UpdateDialog(
            version = updateInfo!!,
            onDismiss = { updateInfo = null }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp, bottom = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "鸿启杂谈 v${BuildConfig.VERSION_NAME}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )

        TextButton(
            onClick = {
                checking = true
                checkMsg = null
                scope.launch { checkForUpdate(
                    onFoundNewVersion = { updateInfo = it },
                    onNoUpdate = { checkMsg = "已是最新版本" },
                    onError = { checkMsg = it },
                    onFinished = { checking = false }
                ) }
            },
            enabled = !checking
        ) {
            Text(if (checking) "检查中…" else "检查更新", fontSize = 13.sp)
        }
        if (checkMsg != null) {
            Text(
                text = checkMsg!!,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
    }
}

@Composable
internal fun WorkCard(
    work: Work,
    expanded: Boolean,
    onToggle: () -> Unit,
    onOpenPdf: (Work, jump: Int?) -> Unit
) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 1.dp
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Only this upper block toggles the card. The table of contents and the button below
            // are outside the clickable area, so tapping them does not collapse the card.
            Column(
                modifier = Modifier
                    .clickable { onToggle() }
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                // 标题行：标题 + 折叠箭头。标题最多两行、过长省略。
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = work.title,
                        modifier = Modifier.weight(1f),
                        fontFamily = AppFonts.serifZhBold,
                        fontWeight = FontWeight.Bold,
                        fontSize = 19.sp,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Icon(
                        imageVector =
                            if (expanded) Icons.Filled.KeyboardArrowDown
                            else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = if (expanded) "收起篇目" else "展开篇目",
                        modifier = Modifier.size(22.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                if (!work.subtitle.isNullOrBlank()) {
                    Text(
                        text = work.subtitle,
                        modifier = Modifier.padding(top = 2.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.5.sp
                    )
                }

                // 一行参数：时间 · 篇数 · 页数
                val parts = buildList {
                    if (work.time != null) add(work.time)
                    add("${work.pieceCount} 篇")
                    if (work.pages != null) add("${work.pages} 页")
                }
                Text(
                    text = parts.joinToString(" · "),
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )

                if (!work.summary.isNullOrBlank()) {
                    Text(
                        text = work.summary,
                        modifier = Modifier.padding(top = 6.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.5.sp,
                        // 折叠时最多两行，展开后最多六行。
                        maxLines = if (expanded) 6 else 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                if (work.tags.isNotEmpty()) {
                    Text(
                        text = work.tags.joinToString("  "),
                        modifier = Modifier.padding(top = 6.dp),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 11.sp
                    )
                }
            }

            if (expanded) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

                Column(modifier = Modifier.padding(vertical = 6.dp)) {
                    // Every top-level node starts at depth 0. A picked node's page, which may be
                    // null, is passed on as the jump target.
                    work.toc.forEach { node ->
                        TocRows(node = node, depth = 0) { clicked ->
                            onOpenPdf(work, clicked.page)
                        }
                    }
                }

                // 整本打开，不跳转页码
                Row(
                    modifier = Modifier
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    // A null jump opens the whole book at the last page read, else at its start.
                    OutlinedButton(onClick = { onOpenPdf(work, null) }) {
                        Text("打开全书 PDF", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

// —— 目录行：标题最多两行 ——
@Composable
private fun TocRows(node: TocNode, depth: Int, onPick: (TocNode) -> Unit) {
    // Each nesting level adds 10dp; a node at depth 2 starts at 14dp plus 20dp, which is 34dp from
    // the card edge.
    val indent = (10 * depth).dp
    // Only nodes without children respond to taps. Nodes with children act as section headings and
    // draw in the stronger onSurface color with medium weight.
    val isAnchor = node.children.isEmpty()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = isAnchor) { onPick(node) }
            .padding(start = 14.dp + indent, end = 14.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // BasicText is given no overflow setting, so a title longer than two lines is clipped
        // rather than ending in an ellipsis.
        BasicText(
            text = node.title,
            modifier = Modifier.weight(1f),
            style = TextStyle(
                color = if (isAnchor) MaterialTheme.colorScheme.onSurfaceVariant
                else MaterialTheme.colorScheme.onSurface,
                fontSize = if (depth == 0) 13.5.sp else 12.5.sp,
                fontWeight = if (isAnchor) FontWeight.Normal else FontWeight.Medium
            ),
            maxLines = 2
        )
        // The page label appears for any node with a page, including section headings that cannot
        // be tapped.
        if (node.page != null) {
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "P${node.page}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
    }
    if (!isAnchor) {
        // This walks the tree depth first, so each child's rows come right after its parent. Call
        // depth grows with the tree's nesting.
        node.children.forEach { child -> TocRows(child, depth + 1, onPick) }
    }
}

@Composable
private fun ErrorState(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("载入失败", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(6.dp))
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Spacer(Modifier.height(16.dp))
        // In WorksScreen this callback increments the reload counter, which restarts the load
        // effect.
        OutlinedButton(onClick = onRetry) { Text("重试") }
    }
}
