package top.melbefen.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here, with Robolectric for the phone and StubServer for the servers:
 * `mvn -B -q test -Dtest=Start [-Dtaps="个人创作,少年文集,…"]` starts MainActivity, taps the nodes with
 * those texts in turn, and after the start and each tap prints the screen's texts and writes
 * target/start-N.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {

    @Test
    fun start() {
        launch()
        screen(0)
        val taps = System.getProperty("taps").orEmpty().split(',').filter { it.isNotBlank() }
        taps.forEachIndexed { i, text ->
            tap(text)
            screen(i + 1)
        }
    }

    private fun screen(step: Int) {
        settle()
        println("== screen $step")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { print(it, "") }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start-$step.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun print(node: SemanticsNode, indent: String) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        if (texts.isNotEmpty()) println(indent + texts.joinToString(" "))
        node.children.forEach { print(it, if (texts.isEmpty()) indent else "$indent  ") }
    }
}
