/*
 * Shows a downloaded PDF one page at a time in a Compose screen. One launched effect fetches the
 * file through PdfStore, opens a PdfSession and picks the starting page. A second effect renders
 * the current page to a bitmap off the main thread and saves that page as the last read one. The
 * page area shows an error, a spinner or the bitmap, and tap and transform gestures drive zoom and
 * page turns. State is shared through session, pageIndex, scale, offset and viewSize, and button
 * and tap page turns go through go(), which also resets the zoom.
 */
package top.melbefen.app.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.*
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.melbefen.app.data.PdfStore
import java.util.concurrent.CancellationException

/**
 * Native in-app PDF reader, one page at a time.
 *
 * Pinch/drag zoom, single-tap left/right page turning, and the last-read page
 * is persisted per work.
 */
@Composable
fun PdfReaderScreen(target: PdfTarget, onClose: () -> Unit) {
    val context = LocalContext.current
    // Holds one int per work under "page:<workId>". The render effect writes it, and the open
    // effect reads it to resume reading.
    val prefs = remember { context.getSharedPreferences("reader", Context.MODE_PRIVATE) }

    var session by remember { mutableStateOf<PdfSession?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var pageIndex by remember { mutableIntStateOf(0) }
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    var rendering by remember { mutableStateOf(false) }

    // Zoom state — 1f = fit. Reset on page turn.
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    // Set by onSizeChanged on the page box. It stays zero until the first layout, and the render
    // effect waits for a non-zero width.
    var viewSize by remember { mutableStateOf(IntSize.Zero) }

    // Download + open the PDF
    LaunchedEffect(target.pdfUrl) {
        runCatching {
            val file = PdfStore.ensure(context, target.pdfUrl)
            // Any failure from downloading or opening lands in onFailure, which shows the
            // exception message or a fallback text.
            PdfSession(context, file)
        }.onSuccess { s ->
            session = s
            // Resume: explicit target page, else last-read, else 0
            val resume = prefs.getInt("page:${target.workId}", -1)
            // target.page counts from 1 and wins over the stored page. For example, page 3 gives
            // index 2, and if page is null with a stored 7 in a 5-page file, 7 is clamped to index
            // 4.
            pageIndex = (target.page?.minus(1) ?: resume.takeIf { it >= 0 } ?: 0)
                .coerceIn(0, s.pageCount - 1)
        }.onFailure { error = it.message ?: "打开失败" }
    }

    val currentSession = session
    // Keyed on the session, so a replaced session is closed, and the last one is closed when the
    // screen leaves composition.
    DisposableEffect(currentSession) {
        onDispose { currentSession?.close() }
    }

    // Render the current page at twice the view width (720–1440 px); re-render on page turn / resize
    LaunchedEffect(session, pageIndex, viewSize.width) {
        val s = session ?: return@LaunchedEffect
        // Until the box is measured there is no width to render at. The effect runs again when
        // viewSize.width changes.
        if (viewSize.width == 0) return@LaunchedEffect
        rendering = true
        // Worked numbers: a 300 px view gives 600, raised to 720, a 500 px view gives 1000, and a
        // 900 px view gives 1800, capped at 1440.
        val width = (viewSize.width * 2).coerceIn(720, 1440)
        try {
            // Rendering runs on the Default dispatcher. A new page, session or width cancels this
            // run and starts another.
            val bmp = withContext(Dispatchers.Default) { s.render(pageIndex, width) }
            bitmap = bmp
            error = null   // clear stale page-render errors on successful render
            // The page is saved only after it renders, so a page that failed to render is not
            // stored as the resume point.
            prefs.edit().putInt("page:${target.workId}", pageIndex).apply()
        } catch (e: CancellationException) {
            // Cancellation means a newer render took over. Rethrowing keeps it out of the error
            // branch below, so no failure text is shown for it.
            throw e
        } catch (e: Throwable) {
            error = "第 ${pageIndex + 1} 页渲染失败：${e.message ?: e.javaClass.simpleName}"
        } finally {
            // Runs on success, failure and cancellation alike.
            rendering = false
        }
    }

    fun go(delta: Int) {
        val s = session ?: return
        // Clamping makes turns past either end a no-op. For example, go(-1) on index 0 stays at 0,
        // and go(1) on index 4 of 5 pages stays at 4.
        val next = (pageIndex + delta).coerceIn(0, s.pageCount - 1)
        // Zoom and pan are reset only when the page really changes, which also starts a new render
        // through the effect's pageIndex key.
        if (next != pageIndex) { pageIndex = next; scale = 1f; offset = Offset.Zero }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 1.dp, modifier = Modifier.zIndex(1f)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 12.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                IconButton(onClick = onClose) {
                    Text("返回")
                }
                Text(
                    text = target.workTitle,
                    modifier = Modifier.weight(1f),
                    fontSize = 15.sp, fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The page count appears only after the session has opened.
                session?.let {
                    Text("${pageIndex + 1} / ${it.pageCount}", fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }

        // Page area
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(Color(0xFFEFEDE8))
                .clipToBounds()
                .onSizeChanged { viewSize = it },
            contentAlignment = Alignment.Center,
        ) {
            // An error takes priority, so a bitmap from an earlier page stays hidden until a later
            // render succeeds and clears the error.
            when {
                error != null -> Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    Text("打开失败", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text(error!!, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(12.dp))
                    TextButton(onClick = onClose) { Text("返回") }
                }
                session == null || bitmap == null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.height(10.dp))
                    // The text tells downloading (no session yet) apart from rendering (session
                    // open, no bitmap yet).
                    Text(if (session == null) "正在下载 PDF…" else "正在渲染…",
                        fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                else -> Image(
                    bitmap = bitmap!!.asImageBitmap(),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer(
                            scaleX = scale, scaleY = scale,
                            translationX = offset.x, translationY = offset.y,
                        )
                        .pointerInput(scale, pageIndex) {
                            // Keyed on scale and pageIndex, so this tap detector restarts whenever
                            // either changes.
                            detectTapGestures { pos ->
                                if (scale > 1.01f) return@detectTapGestures  // zoomed: taps are pan
                                when {
                                    // Thirds of the image's width. For example, at 900 px wide,
                                    // taps below x=300 go back, taps above x=600 go forward, and
                                    // the middle does nothing.
                                    pos.x < size.width / 3f -> go(-1)        // left third: prev page
                                    pos.x > size.width * 2f / 3f -> go(1)     // right third: next page
                                    else -> Unit
                                }
                            }
                        }
                        .pointerInput(Unit) {
                            detectTransformGestures { _, pan, zoom, _ ->
                                val newScale = (scale * zoom).coerceIn(1f, 5f)
                                scale = newScale
                                // Back at fit, any pan is dropped so the page is centred again.
                                if (newScale <= 1.01f) { offset = Offset.Zero; return@detectTransformGestures }
                                // Clamp translation so the page can't fly off-screen
                                val maxX = size.width * (newScale - 1f) / 2f
                                val maxY = size.height * (newScale - 1f) / 2f
                                val np = offset + pan
                                offset = Offset(np.x.coerceIn(-maxX, maxX), np.y.coerceIn(-maxY, maxY))
                            }
                        },
                )
            }
        }

        // Pager
        Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 2.dp, modifier = Modifier.zIndex(1f)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Disabled on the first page. go() clamps as well.
                TextButton(onClick = { go(-1) }, enabled = pageIndex > 0) { Text("上一页") }
                Text(session?.let { "第 ${pageIndex + 1} 页" } ?: "…",
                    fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Disabled on the last page and while no session is open.
                TextButton(onClick = { go(1) }, enabled = session?.let { pageIndex < it.pageCount - 1 } ?: false) { Text("下一页") }
            }
        }
    }
}
