/*
 * Chinese font families that load lazily: each property resolves once on first access, tries an
 * embedded asset or system font files, and falls back to FontFamily.Default. init must run before
 * serifZhBold is first read, because the asset path needs the stored context.
 */
package top.melbefen.app.ui

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import androidx.compose.ui.text.font.FontFamily
import java.io.File

/**
 * 中文字体加载。
 *
 *   · 宋体粗：优先 assets/fonts/NotoSerifSC-Bold.otf，失败时对系统衬线字体合成粗体
 *   · 其余：系统 Regular 字体，找不到时回退到 FontFamily.Default
 */
object AppFonts {

    /**
     * Volatile so a context set by init on one thread is seen by a lazy load on another.
     */
    @Volatile
    private var appContext: Context? = null

    /** 黑体正文 — 系统 Regular 字体 */
    val sansZh: FontFamily by lazy {
        // "NotoSansCJK" tries /system/fonts/NotoSansCJK-Regular.ttc at index 2, then at index 0,
        // then the sc and SC .otf files.
        loadSystem("NotoSansCJK")?.let { FontFamily(it) } ?: FontFamily.Default
    }

    /** 衬线正文 — 系统 Regular 字体 */
    val serifZh: FontFamily by lazy {
        loadSystem("NotoSerifCJK")?.let { FontFamily(it) } ?: FontFamily.Default
    }

    /** 衬线粗体 — 内嵌 NotoSerifSC-Bold.otf，加载失败时改用系统衬线字体合成粗体 */
    val serifZhBold: FontFamily by lazy {
        // Without init, loadAsset returns null and the system serif path is used, and the lazy
        // value then stays fixed for the process.
        loadAsset("fonts/NotoSerifSC-Bold.otf")
            ?: loadSystem("NotoSerifCJK")?.let { face ->
                val bold = runCatching { Typeface.create(face, Typeface.BOLD) }.getOrNull() ?: face
                FontFamily(bold)
            }
            ?: FontFamily.Default
    }

    /** 注入 Context 以访问内嵌字体 asset */
    fun init(context: Context) {
        // Keeps the application context rather than the caller's, matching this singleton's
        // lifetime.
        appContext = context.applicationContext
    }

    private fun loadAsset(path: String): FontFamily? {
        val ctx = appContext ?: return null
        val built = runCatching { Typeface.Builder(ctx.assets, path).build() }
        if (built.isSuccess) Log.i("AppFonts", "内嵌字体加载成功: $path")
        // The failure is logged with its exception and yields null, so the caller falls back.
        built.exceptionOrNull()?.let { Log.w("AppFonts", "内嵌字体加载失败，改用合成粗体: $path", it) }
        return built.getOrNull()?.let { FontFamily(it) }
    }

    private fun loadSystem(family: String): Typeface? {
        // 依次尝试的字体文件及其 TTC 索引，第一个加载成功的生效
        val candidates = listOf(
            "/system/fonts/${family}-Regular.ttc" to 2,
            "/system/fonts/${family}-Regular.ttc" to 0,
            "/system/fonts/${family}sc-Regular.otf" to 0,
            "/system/fonts/${family}SC-Regular.otf" to 0,
        )
        // The first candidate that exists and builds wins; any Throwable skips to the next.
        for ((path, ttcIndex) in candidates) {
            val f = File(path)
            if (!f.exists()) continue
            try {
                // Collection files need a face index, while .otf files are opened directly.
                val tf = if (path.endsWith(".ttc")) {
                    Typeface.Builder(f).setTtcIndex(ttcIndex).build()
                } else {
                    Typeface.createFromFile(f)
                }
                if (tf != null) return tf
            } catch (_: Throwable) {
            }
        }
        // Returned when no candidate exists or all of them fail.
        return null
    }
}
