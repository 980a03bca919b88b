/*
 * Opens a PDF file read-only and renders its pages to bitmaps. The descriptor and renderer stay
 * open for the whole session, so close must be called to release them. Rendering is serialized
 * because PdfRenderer allows only one open page at a time, and close waits for a render still
 * running before it releases them.
 */
package top.melbefen.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 打开的 PDF 会话：包装 PdfRenderer，用 [Mutex] 串行渲染。
 */
class PdfSession(context: Context, file: File) {
    private val descriptor: ParcelFileDescriptor =
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    // A file the renderer can't read still gets its descriptor closed.
    private val renderer = runCatching { PdfRenderer(descriptor) }
        .onFailure { descriptor.close() }.getOrThrow()
    private val mutex = Mutex()

    val pageCount: Int get() = renderer.pageCount

    /** 把指定页渲染到给定宽度（像素）的 Bitmap，保持原始宽高比；加锁串行执行。 */
    suspend fun render(pageIndex: Int, targetWidth: Int): Bitmap = mutex.withLock {
        val page = renderer.openPage(pageIndex)
        try {
            // Height keeps the page aspect ratio, so a 612×792 page at width 1080 gives 1397
            // pixels. coerceAtLeast(1) keeps very wide pages from giving a zero height.
            val height = (targetWidth * (page.height.toFloat() / page.width.toFloat()))
                .toInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(targetWidth, height, Bitmap.Config.ARGB_8888)
            // Pages are drawn onto a white fill, so areas the page leaves undrawn show white
            // instead of transparent.
            bitmap.eraseColor(android.graphics.Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            bitmap
        } finally {
            // Closing in finally frees the page even when rendering throws, so the next render can
            // open one.
            page.close()
        }
    }

    fun close(): Unit = runBlocking {
        // Taking the lock waits for a render in flight, so no page is open and the descriptor is
        // not closed under it. Each close is wrapped on its own, so a failure on the renderer
        // still closes the descriptor.
        mutex.withLock {
            runCatching { renderer.close() }
            runCatching { descriptor.close() }
        }
    }
}
